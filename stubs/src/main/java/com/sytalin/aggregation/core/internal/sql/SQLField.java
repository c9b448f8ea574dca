// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;

import java.util.List;

/**
 * A column of a database table or query, as a field of an SQL source's table.
 */
public class SQLField implements XSQLField
{
    private final SQLAggregationTable table;
    private final String name;
    private final DataType type;
    private final boolean primaryKey;

    SQLField(SQLAggregationTable table, String name, DataType type, boolean primaryKey)
    {
        this.table = table;
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public DataType getType()
    {
        return type;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    @Override
    public XSQLAggregationTable getTable()
    {
        return table;
    }

    @Override
    public IAggregatedDataSource getSource()
    {
        return table.getSource();
    }

    /**
     * Numbers are added up; other values give their least value, which is the value itself in a
     * category with an item per row.
     */
    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        boolean number = type == DataType.Integer || type == DataType.Double;
        return SQLFunctionSummarizerFactory.get(number ? AggregationFunction.SUM : AggregationFunction.MIN);
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        return SQLFunctionSummarizerFactory.getFactories(type, table.getSource().getDialect());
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
     * The column's distinct values are read from the database at once.
     */
    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        callback.callBack(table.getSource().readDistinctValues(table, List.of(table.getSource().quote(name))));
    }

    @Override
    public String toString()
    {
        return name + " (" + type + (primaryKey ? ", key" : "") + ")";
    }
}
