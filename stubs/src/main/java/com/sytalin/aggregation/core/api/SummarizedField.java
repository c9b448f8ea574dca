// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.Objects;

/**
 * A field together with the summarizer that gives a cell's value from its values.
 */
public final class SummarizedField implements QueryField
{
    private final IAggregationField field;
    private final ISummarizer summarizer;

    public SummarizedField(IAggregationField field, ISummarizer summarizer)
    {
        this.field = Objects.requireNonNull(field, "field");
        this.summarizer = Objects.requireNonNull(summarizer, "summarizer");
    }

    @Override
    public IAggregationField getField()
    {
        return field;
    }

    public ISummarizer getSummarizer()
    {
        return summarizer;
    }

    /**
     * @return the name of the field's summary, such as "Amount (SUM)"
     */
    public String getLabel()
    {
        return field.getLabel() + " (" + summarizer + ")";
    }

    @Override
    public String toString()
    {
        return summarizer + " of " + field.getName();
    }
}
