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
import java.util.stream.Collectors;

/**
 * The primary key of a table whose key has several columns, as one field. It is the table's one
 * key field; the key's columns are fields of their own that are no key.
 */
public class SQLMultiplePrimaryKeyField implements XSQLField
{
    private final SQLAggregationTable table;
    private final List<String> columnNames;

    /**
     * @param columnNames the key's columns in key order
     */
    SQLMultiplePrimaryKeyField(SQLAggregationTable table, List<String> columnNames)
    {
        this.table = table;
        this.columnNames = List.copyOf(columnNames);
    }

    /**
     * @return the key's columns in key order
     */
    public List<String> getColumnNames()
    {
        return columnNames;
    }

    /**
     * The field is named by its columns, such as "A, B".
     */
    @Override
    public String getName()
    {
        return String.join(", ", columnNames);
    }

    @Override
    public String getLabel()
    {
        return getName();
    }

    /**
     * The value of the key is its columns' values together, as text.
     */
    @Override
    public DataType getType()
    {
        return DataType.String;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return true;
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

    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return SQLFunctionSummarizerFactory.get(AggregationFunction.COUNT);
    }

    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        return List.of(SQLFunctionSummarizerFactory.get(AggregationFunction.COUNT));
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
     * The key's distinct values are read from the database, each as its columns' values joined
     * by ", ".
     */
    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        SQLAggregatedDataSource source = table.getSource();
        callback.callBack(source.readDistinctValues(table,
            columnNames.stream().map(source::quote).collect(Collectors.toList())));
    }

    @Override
    public String toString()
    {
        return getName() + " (key)";
    }
}
