// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.Objects;

/**
 * A part of a matrix's import that a data source cannot serve: a field a category, data item or
 * filter reads is missing from the source, or has another type there.
 */
public class ValidationError
{
    /**
     * What reads the field.
     */
    public enum Type
    {
        /** A category's items are the field's values. */
        CATEGORY_FIELD,
        /** A data item summarizes the field. */
        DATA_ITEM_FIELD,
        /** A filter condition tests the field. */
        FILTER_FIELD
    }

    private final Type type;
    private final String message;

    public ValidationError(Type type, String message)
    {
        this.type = Objects.requireNonNull(type, "type");
        this.message = message;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * @return the text shown to the user
     */
    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return type + ": " + message;
    }
}
