// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The sample variance of a column's numbers.
 */
public class ColumnVariance extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnVariance> cFactory =
        new ColumnSummarizerFactory<>("Variance", ColumnVariance.class, ColumnVariance::new);

    public ColumnVariance()
    {
        super(AggregationFunction.VAR_SAMP);
    }
}
