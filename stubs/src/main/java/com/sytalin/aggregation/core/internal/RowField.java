// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.internal.sql.SQLSummarizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The row number of a table's rows (1 for the first row), one value per row. Each kind of source
 * gives its summarizer, quantizer and row count.
 */
public abstract class RowField implements IAggregationRowField
{
    private final IAggregationTable table;

    protected RowField(IAggregationTable table)
    {
        this.table = table;
    }

    /**
     * @return the number of rows the table's source reads
     */
    protected abstract int getRowCount();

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
     * Summing row numbers means nothing; the default summarizer counts rows.
     */
    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        return List.of(getDefaultSummarizer());
    }

    @Override
    public ISummarizer createIdentitySummarizer()
    {
        return new SQLSummarizer.Identity();
    }

    /**
     * The row numbers, 1 to the number of rows.
     */
    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        int rows = getRowCount();
        List<Object> values = new ArrayList<>(rows);
        for (int row = 1; row <= rows; row++)
        {
            values.add(row);
        }
        callback.callBack(values);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
