// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.aggregation.core.api.sql.XSQLField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A table of an SQL source: the columns found in the database, the calculated fields added to
 * it and the tables joined to it. Joins and calculated fields are held; the query that reads them
 * is built when rows are read.
 */
public abstract class SQLAggregationTable implements XSQLAggregationTable
{
    private final SQLAggregatedDataSource source;
    private final String name;
    private final List<IAggregationField> columns = new ArrayList<>();
    private final List<SQLCustomField> customFields = new ArrayList<>();
    private final List<SQLAggregationJoinTable> joins = new ArrayList<>();

    /**
     * @param name the table's name, or null for a query, which is named after the source
     */
    protected SQLAggregationTable(SQLAggregatedDataSource source, String name)
    {
        this.source = source;
        this.name = name;
    }

    void addColumn(String columnName, DataType type, boolean primaryKey)
    {
        columns.add(new SQLField(this, columnName, type, primaryKey));
    }

    /**
     * Adds the key of several columns as one field, ahead of the columns.
     */
    void addMultipleKey(List<String> columnNames)
    {
        columns.add(0, new SQLMultiplePrimaryKeyField(this, columnNames));
    }

    @Override
    public SQLAggregatedDataSource getSource()
    {
        return source;
    }

    @Override
    public String getName()
    {
        return name != null ? name : source.getLabel();
    }

    /**
     * @return the name the database knows the table by, or null for a query
     */
    String getTableName()
    {
        return name;
    }

    @Override
    public String getLabel()
    {
        return getName();
    }

    /**
     * The row number counts the rows the source reads, so every table shares the source's.
     */
    @Override
    public IAggregationRowField getRowField()
    {
        return source.getMasterTable().getMasterRowField();
    }

    @Override
    public synchronized IAggregationField getField(String fieldName)
    {
        for (IAggregationField field : getAvailableFields())
        {
            if (field.getName().equals(fieldName))
            {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the columns, then the calculated fields
     */
    @Override
    public synchronized List<IAggregationField> getAvailableFields()
    {
        List<IAggregationField> fields = new ArrayList<>(columns);
        fields.addAll(customFields);
        return fields;
    }

    @Override
    public synchronized List<SQLAggregationJoinTable> getJoinedTables()
    {
        return new ArrayList<>(joins);
    }

    @Override
    public boolean canAddJoin()
    {
        return source.getConnectionInfo() != null;
    }

    /**
     * @throws AggregatorRuntimeException when the database has no such table or column
     */
    @Override
    public void join(String parentColumn, String childTable, String childColumn)
    {
        SQLAggregationJoinTable join = new SQLAggregationJoinTable(source, childTable, this, parentColumn, childColumn);
        source.readColumns(join);
        if (join.getField(childColumn) == null)
        {
            throw new AggregatorRuntimeException("The table " + childTable + " has no column " + childColumn + ".");
        }
        synchronized (this)
        {
            joins.add(join);
        }
        source.fireTableChanged(this);
    }

    @Override
    public synchronized boolean canRemoveJoin(XSQLAggregationJoinTable join)
    {
        return joins.contains(join);
    }

    @Override
    public void removeJoin(XSQLAggregationJoinTable join)
    {
        boolean removed;
        synchronized (this)
        {
            removed = joins.remove(join);
        }
        if (removed)
        {
            source.fireTableChanged(this);
        }
    }

    @Override
    public boolean canAddCalculatedField()
    {
        return source.getConnectionInfo() != null;
    }

    @Override
    public XSQLCustomField addCalculatedField(String fieldName, String sql) throws SQLException
    {
        if (fieldName == null || fieldName.isBlank())
        {
            throw new SQLException("A calculated field needs a name.");
        }
        if (getField(fieldName) != null)
        {
            throw new SQLException("The table " + getLabel() + " has a field named " + fieldName + " already.");
        }
        DataType type = SQLCustomField.check(sql, this);
        SQLCustomField field = new SQLCustomField(this, fieldName, sql, type);
        synchronized (this)
        {
            customFields.add(field);
        }
        source.fireTableChanged(this);
        return field;
    }

    @Override
    public synchronized boolean canRemoveField(XSQLField field)
    {
        return customFields.contains(field);
    }

    @Override
    public void removeField(XSQLField field)
    {
        boolean removed;
        synchronized (this)
        {
            removed = customFields.remove(field);
        }
        if (removed)
        {
            source.fireTableChanged(this);
        }
    }

    /**
     * A calculated field of the table was changed.
     */
    void fieldChanged(SQLCustomField field)
    {
        source.fireTableChanged(this);
    }

    /**
     * @return the table as it is named in the FROM clause of a query
     */
    String getFromClause()
    {
        return name != null ? source.qualify(name) : "(" + source.getResolvedSQL() + ") Q";
    }

    @Override
    public boolean equals(Object other)
    {
        return this == other;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return getName() + getAvailableFields();
    }
}
