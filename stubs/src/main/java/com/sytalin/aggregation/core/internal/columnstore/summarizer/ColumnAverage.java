// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The mean of a column's numbers.
 */
public class ColumnAverage extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnAverage> cFactory =
        new ColumnSummarizerFactory<>("Average", ColumnAverage.class, ColumnAverage::new);

    public ColumnAverage()
    {
        super(AggregationFunction.AVERAGE);
    }
}
