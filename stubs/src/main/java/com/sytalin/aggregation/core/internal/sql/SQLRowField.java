// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The row number of the rows an SQL source reads (1 for the first row), one value per row.
 */
class SQLRowField implements IAggregationRowField
{
    private final SQLAggregationMasterTable table;

    SQLRowField(SQLAggregationMasterTable table)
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
        return SQLFunctionSummarizerFactory.get(AggregationFunction.COUNT);
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        return List.of(getDefaultSummarizer());
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        return SQLIdentityQuantizer.cFactory;
    }

    @Override
    public ISummarizer createIdentitySummarizer()
    {
        return new SQLSummarizer.Identity();
    }

    /**
     * The row numbers, 1 to the number of rows the source reads.
     */
    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        int rows = table.getSource().countRows(table);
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
