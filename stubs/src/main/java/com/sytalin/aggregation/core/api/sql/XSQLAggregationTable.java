// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregationTable;

import java.sql.SQLException;
import java.util.List;

/**
 * A table of an SQL source: the table or query it reads, or a table joined to it. Tables can get
 * joins to further tables and calculated fields written in SQL.
 */
public interface XSQLAggregationTable extends IAggregationTable
{
    /**
     * @return the tables joined to this one
     */
    List<? extends XSQLAggregationJoinTable> getJoinedTables();

    boolean canAddJoin();

    /**
     * Joins a table of the database to this one, where the parent column of this table equals the
     * child column of the other.
     */
    void join(String parentColumn, String childTable, String childColumn);

    boolean canRemoveJoin(XSQLAggregationJoinTable join);

    void removeJoin(XSQLAggregationJoinTable join);

    boolean canAddCalculatedField();

    /**
     * Adds a field whose value is an SQL expression over the table's columns.
     *
     * @throws SQLException when the expression does not run against the table
     */
    XSQLCustomField addCalculatedField(String name, String sql) throws SQLException;

    /**
     * @return whether the field can be removed: calculated fields can, columns cannot
     */
    boolean canRemoveField(XSQLField field);

    void removeField(XSQLField field);
}
