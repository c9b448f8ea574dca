// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import java.util.Objects;

/**
 * A way of comparing a field with values, such as "equals" or "between". Comparators are shared
 * constants, so they are compared by identity.
 */
public class QualifierComparator
{
    private final String id;
    private final String label;
    private final int argumentCount;

    /**
     * @param id a name that does not change, used when qualifiers are stored
     * @param label the text shown to the user
     * @param argumentCount how many values the comparator takes (0 for "is null", 2 for "between")
     */
    public QualifierComparator(String id, String label, int argumentCount)
    {
        this.id = Objects.requireNonNull(id, "id");
        this.label = label;
        this.argumentCount = argumentCount;
    }

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public int getArgumentCount()
    {
        return argumentCount;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
