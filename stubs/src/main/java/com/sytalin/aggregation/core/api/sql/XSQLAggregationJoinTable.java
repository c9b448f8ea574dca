// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

/**
 * A database table joined to a table of an SQL source by one column of each.
 */
public interface XSQLAggregationJoinTable extends XSQLAggregationTable
{
    /**
     * Which side of the join has one row per value of its column.
     */
    enum Relationship
    {
        /** The parent's column is its key: many child rows meet one parent row. */
        ParentIsPrimary,
        /** The child's column is its key: each parent row meets at most one child row. */
        ChildIsPrimary,
        /** Neither column is a key. */
        Neither
    }

    /**
     * @return the table this one is joined to
     */
    XSQLAggregationTable getParentTable();

    /**
     * @return the joined table itself
     */
    XSQLAggregationTable getChildTable();

    String getParentColumn();

    String getChildColumn();

    Relationship getRelationship();
}
