// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.Objects;

/**
 * Splits rows by their primary key, with the items named by the value of another field of the row
 * (the label column) instead of by the key.
 */
public class PrimaryKeySQLLabelQuantizer extends SQLIdentityQuantizer
{
    private final IAggregationField labelField;

    public PrimaryKeySQLLabelQuantizer(IAggregationField labelField)
    {
        this.labelField = Objects.requireNonNull(labelField, "labelField");
    }

    @Override
    public String toString()
    {
        return super.toString() + ", labelled by " + labelField.getName();
    }
}
