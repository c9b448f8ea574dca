// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;

/**
 * A database table joined to a table of an SQL source, where a column of the parent equals a
 * column of this one.
 */
public class SQLAggregationJoinTable extends SQLAggregationTable implements XSQLAggregationJoinTable
{
    private final SQLAggregationTable parent;
    private final String parentColumn;
    private final String childColumn;

    SQLAggregationJoinTable(SQLAggregatedDataSource source, String name, SQLAggregationTable parent,
        String parentColumn, String childColumn)
    {
        super(source, name);
        this.parent = parent;
        this.parentColumn = parentColumn;
        this.childColumn = childColumn;
    }

    @Override
    public XSQLAggregationTable getParentTable()
    {
        return parent;
    }

    /**
     * The joined table is this table.
     */
    @Override
    public XSQLAggregationTable getChildTable()
    {
        return this;
    }

    @Override
    public String getParentColumn()
    {
        return parentColumn;
    }

    @Override
    public String getChildColumn()
    {
        return childColumn;
    }

    /**
     * Read from the columns' primary key flags: the child's key side wins.
     */
    @Override
    public Relationship getRelationship()
    {
        IAggregationField child = getField(childColumn);
        IAggregationField parentField = parent.getField(parentColumn);
        if (child != null && child.isPrimaryKey())
        {
            return Relationship.ChildIsPrimary;
        }
        if (parentField != null && parentField.isPrimaryKey())
        {
            return Relationship.ParentIsPrimary;
        }
        return Relationship.Neither;
    }
}
