// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * A calculated field of an SQL table. Its type is the type of the expression's result, as the
 * database reports it.
 */
public class SQLCustomField implements XSQLCustomField
{
    private final SQLAggregationTable table;
    private String name;
    private String sql;
    private DataType type;

    SQLCustomField(SQLAggregationTable table, String name, String sql, DataType type)
    {
        this.table = table;
        this.name = name;
        this.sql = sql;
        this.type = type;
    }

    /**
     * Runs the expression against the table without reading any row.
     *
     * @return the type of the expression's result
     * @throws SQLException when the database rejects the expression, or the table is not of an
     *         SQL source
     */
    public static DataType check(String sql, XSQLAggregationTable table) throws SQLException
    {
        if (!(table instanceof SQLAggregationTable))
        {
            throw new SQLException("The table " + table.getLabel() + " is not read from a database.");
        }
        if (sql == null || sql.isBlank())
        {
            throw new SQLException("The expression is empty.");
        }
        SQLAggregationTable sqlTable = (SQLAggregationTable)table;
        return sqlTable.getSource().checkExpression(sqlTable, sql);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        if (!Objects.equals(this.name, name))
        {
            this.name = name;
            table.fieldChanged(this);
        }
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public String getRawSQL()
    {
        return sql;
    }

    @Override
    public void setRawSQL(String sql) throws SQLException
    {
        DataType checked = check(sql, table);
        this.sql = sql;
        this.type = checked;
        table.fieldChanged(this);
    }

    @Override
    public DataType getType()
    {
        return type;
    }

    @Override
    public boolean isPrimaryKey()
    {
        return false;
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

    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        callback.callBack(table.getSource().readDistinctValues(table, List.of("(" + sql + ")")));
    }

    @Override
    public String toString()
    {
        return name + " = " + sql;
    }
}
