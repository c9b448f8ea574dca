// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The greatest of a column's values.
 */
public class ColumnMax extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnMax> cFactory =
        new ColumnSummarizerFactory<>("Maximum", ColumnMax.class, ColumnMax::new);

    public ColumnMax()
    {
        super(AggregationFunction.MAX);
    }
}
