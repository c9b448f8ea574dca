// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The sum of a column's numbers.
 */
public class ColumnSum extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnSum> cFactory =
        new ColumnSummarizerFactory<>("Sum", ColumnSum.class, ColumnSum::new);

    public ColumnSum()
    {
        super(AggregationFunction.SUM);
    }
}
