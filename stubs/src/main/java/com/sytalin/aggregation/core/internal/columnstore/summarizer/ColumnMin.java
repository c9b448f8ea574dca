// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The least of a column's values.
 */
public class ColumnMin extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnMin> cFactory =
        new ColumnSummarizerFactory<>("Minimum", ColumnMin.class, ColumnMin::new);

    public ColumnMin()
    {
        super(AggregationFunction.MIN);
    }
}
