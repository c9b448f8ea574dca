// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.internal.RowField;

/**
 * The row number of the rows an SQL source reads (1 for the first row), one value per row.
 */
class SQLRowField extends RowField
{
    private final SQLAggregationMasterTable table;

    SQLRowField(SQLAggregationMasterTable table)
    {
        super(table);
        this.table = table;
    }

    @Override
    protected int getRowCount()
    {
        return table.getSource().countRows(table);
    }

    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return SQLFunctionSummarizerFactory.get(AggregationFunction.COUNT);
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        return SQLIdentityQuantizer.cFactory;
    }
}
