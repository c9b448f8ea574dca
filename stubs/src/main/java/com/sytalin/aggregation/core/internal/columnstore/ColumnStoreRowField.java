// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.internal.RowField;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;

/**
 * The row number of a column store table (1 for the first row), one value per row.
 */
class ColumnStoreRowField extends RowField
{
    private final ColumnStoreTable table;

    ColumnStoreRowField(ColumnStoreTable table)
    {
        super(table);
        this.table = table;
    }

    @Override
    protected int getRowCount()
    {
        return table.getRowCount();
    }

    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return ColumnCount.cFactory;
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        return AllValues.cFactory;
    }
}
