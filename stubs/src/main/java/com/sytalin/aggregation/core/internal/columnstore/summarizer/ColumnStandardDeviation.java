// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The sample standard deviation of a column's numbers.
 */
public class ColumnStandardDeviation extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnStandardDeviation> cFactory =
        new ColumnSummarizerFactory<>("Standard Deviation", ColumnStandardDeviation.class, ColumnStandardDeviation::new);

    public ColumnStandardDeviation()
    {
        super(AggregationFunction.STD_DEV_SAMP);
    }
}
