// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.Objects;

/**
 * A field together with the quantizer that splits rows by its values.
 */
public final class QuantizedField
{
    private final IAggregationField field;
    private final IQuantizer quantizer;

    public QuantizedField(IAggregationField field, IQuantizer quantizer)
    {
        this.field = Objects.requireNonNull(field, "field");
        this.quantizer = Objects.requireNonNull(quantizer, "quantizer");
    }

    public IAggregationField getField()
    {
        return field;
    }

    public IQuantizer getQuantizer()
    {
        return quantizer;
    }

    @Override
    public String toString()
    {
        return field.getName() + " by " + quantizer;
    }
}
