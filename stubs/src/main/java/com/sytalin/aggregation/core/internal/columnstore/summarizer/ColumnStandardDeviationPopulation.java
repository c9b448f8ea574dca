// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

/**
 * The standard deviation of a column's numbers taken as the whole population.
 */
public class ColumnStandardDeviationPopulation extends ColumnFunctionSummarizer
{
    public static final ISummarizer.Factory<ColumnStandardDeviationPopulation> cFactory =
        new ColumnSummarizerFactory<>("Standard Deviation (Population)", ColumnStandardDeviationPopulation.class, ColumnStandardDeviationPopulation::new);

    public ColumnStandardDeviationPopulation()
    {
        super(AggregationFunction.STD_DEV_POP);
    }
}
