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
import java.util.Map;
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
        addJoin(parentColumn, childTable, childColumn);
        source.fireTableChanged(this);
    }

    /**
     * Joins the table without telling the listeners.
     */
    SQLAggregationJoinTable addJoin(String parentColumn, String childTable, String childColumn)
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
        return join;
    }

    /**
     * Gives this table, read anew, the calculated fields and the joins of its earlier reading that
     * the database still allows, without telling the listeners.
     */
    void copyStructure(SQLAggregationTable earlier)
    {
        for (IAggregationField field : earlier.getAvailableFields())
        {
            if (field instanceof SQLCustomField)
            {
                String sql = ((SQLCustomField)field).getRawSQL();
                try
                {
                    SQLCustomField copy = new SQLCustomField(this, field.getName(), sql, SQLCustomField.check(sql, this));
                    synchronized (this)
                    {
                        customFields.add(copy);
                    }
                }
                catch (SQLException e)
                {
                    // The expression no longer runs: the field is left out.
                }
            }
        }
        for (SQLAggregationJoinTable join : earlier.getJoinedTables())
        {
            try
            {
                if (getField(join.getParentColumn()) != null)
                {
                    addJoin(join.getParentColumn(), join.getName(), join.getChildColumn()).copyStructure(join);
                }
            }
            catch (AggregatorRuntimeException e)
            {
                // The joined table or its column is gone: the join is left out.
            }
        }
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

    /**
     * @return the table under the alias, with its calculated fields as columns of it
     */
    synchronized String getFromClause(String alias)
    {
        if (customFields.isEmpty())
        {
            return (name != null ? source.qualify(name) : "(" + source.getResolvedSQL() + ")") + " " + source.quote(alias);
        }
        StringBuilder from = new StringBuilder("(SELECT ").append(name != null ? source.qualify(name) : "Q").append(".*");
        for (SQLCustomField field : customFields)
        {
            from.append(", (").append(field.getRawSQL()).append(") ").append(source.quote(field.getName()));
        }
        return from.append(" FROM ").append(getFromClause()).append(") ").append(source.quote(alias)).toString();
    }

    /**
     * @param aliases filled with the alias of this table and of each table joined to it
     * @return the FROM clause of a query over this table and the tables joined to it, outer joined
     *         on their columns, each under its own name (Q for a query), or its name and a number
     *         when a table before it has that name
     */
    synchronized String getQueryFromClause(Map<SQLAggregationTable, String> aliases)
    {
        String alias = getAlias(aliases);
        aliases.put(this, alias);
        StringBuilder from = new StringBuilder(getFromClause(alias));
        appendJoins(from, aliases);
        return from.toString();
    }

    String getAlias(Map<SQLAggregationTable, String> aliases)
    {
        String base = name != null ? name : "Q";
        String alias = base;
        for (int i = 2; aliases.containsValue(alias); i++)
        {
            alias = base + "_" + i;
        }
        return alias;
    }

    synchronized void appendJoins(StringBuilder from, Map<SQLAggregationTable, String> aliases)
    {
        for (SQLAggregationJoinTable join : joins)
        {
            String alias = join.getAlias(aliases);
            aliases.put(join, alias);
            from.append(" LEFT OUTER JOIN ").append(join.getFromClause(alias)).append(" ON ")
                .append(source.quote(aliases.get(this))).append('.').append(source.quote(join.getParentColumn()))
                .append(" = ").append(source.quote(alias)).append('.').append(source.quote(join.getChildColumn()));
            join.appendJoins(from, aliases);
        }
    }

    /**
     * @return the table joined to this one, or to one joined to it, that stands for the join:
     *         the same join, or one of the same table and columns on a table standing for its parent
     */
    synchronized SQLAggregationTable findTable(XSQLAggregationJoinTable join)
    {
        XSQLAggregationTable parent = join.getParentTable();
        SQLAggregationTable own = parent instanceof XSQLAggregationJoinTable ? findTable((XSQLAggregationJoinTable)parent) : this;
        for (SQLAggregationJoinTable candidate : own == null ? List.<SQLAggregationJoinTable>of() : own.getJoinedTables())
        {
            if (candidate == join || Objects.equals(candidate.getName(), join.getName())
                && Objects.equals(candidate.getParentColumn(), join.getParentColumn())
                && Objects.equals(candidate.getChildColumn(), join.getChildColumn()))
            {
                return candidate;
            }
        }
        return null;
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
