// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;

import java.util.List;

/**
 * The row number of a column store table (1 for the first row), one value per row.
 */
class ColumnStoreRowField implements IAggregationRowField
{
    private final IAggregationTable table;

    ColumnStoreRowField(IAggregationTable table)
    {
        this.table = table;
    }

    @Override
    public String getName()
    {
        return "Row";
    }

    @Override
    public String getLabel()
    {
        return getName();
    }

    @Override
    public DataType getType()
    {
        return DataType.Integer;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return false;
    }

    @Override
    public IAggregationTable getTable()
    {
        return table;
    }

    /**
     * Summing row numbers means nothing; rows are counted.
     */
    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return ColumnCount.cFactory;
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        return List.of(ColumnCount.cFactory);
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        return AllValues.cFactory;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
