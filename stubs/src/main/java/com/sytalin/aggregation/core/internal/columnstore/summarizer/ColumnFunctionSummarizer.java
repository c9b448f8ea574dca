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

    @Override
    public String toString()
    {
        return function.name();
    }
}
