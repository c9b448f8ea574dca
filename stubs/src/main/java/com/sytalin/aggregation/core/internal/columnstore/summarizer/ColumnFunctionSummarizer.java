// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

import java.util.List;

/**
 * A summarizer of values held in memory that applies one aggregation function.
 */
abstract class ColumnFunctionSummarizer implements ISummarizer
{
    private final AggregationFunction function;

    protected ColumnFunctionSummarizer(AggregationFunction function)
    {
        this.function = function;
    }

    @Override
    public Object summarize(List<?> values)
    {
        return function.apply(values);
    }

    /**
     * A summarizer holds no state beyond its function, so its copy is another of its class.
     */
    @Override
    public ColumnFunctionSummarizer clone()
    {
        try
        {
            return (ColumnFunctionSummarizer)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString()
    {
        return function.name();
    }
}
