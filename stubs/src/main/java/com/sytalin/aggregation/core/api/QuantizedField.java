// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.Objects;

/**
 * A field together with the quantizer that splits rows by its values.
 */
public final class QuantizedField implements QueryField
{
    private final IAggregationField field;
    private final IQuantizer quantizer;

    public QuantizedField(IAggregationField field, IQuantizer quantizer)
    {
        this.field = Objects.requireNonNull(field, "field");
        this.quantizer = Objects.requireNonNull(quantizer, "quantizer");
    }

    @Override
    public IAggregationField getField()
    {
        return field;
    }

    public IQuantizer getQuantizer()
    {
        return quantizer;
    }

    /**
     * @return the label of the field
     */
    public String getLabel()
    {
        return field.getLabel();
    }

    @Override
    public String toString()
    {
        return field.getName() + " by " + quantizer;
    }
}
