// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The number of a column's values that are not blank.
 */
public class ColumnCount extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnCount> cFactory =
        new ColumnSummarizerFactory<>("Count", ColumnCount.class, ColumnCount::new);

    public ColumnCount()
    {
        super(AggregationFunction.COUNT);
    }
}
