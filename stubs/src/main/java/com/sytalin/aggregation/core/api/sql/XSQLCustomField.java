// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.internal.sql.SQLCustomField;

import java.sql.SQLException;

/**
 * A calculated field of an SQL table: an SQL expression over the table's columns, with a name.
 */
public interface XSQLCustomField extends XSQLField
{
    /**
     * Checks expressions for calculated fields.
     */
    final class Util
    {
        private Util()
        {
        }

        /**
         * Runs the expression against the table, without reading any row.
         *
         * @throws SQLException when the database rejects the expression
         */
        public static void parseSQL(String sql, XSQLAggregationTable table) throws SQLException
        {
            SQLCustomField.check(sql, table);
        }
    }

    /**
     * @return the expression as the user wrote it
     */
    String getRawSQL();

    /**
     * @throws SQLException when the database rejects the expression; the field keeps its old one
     */
    void setRawSQL(String sql) throws SQLException;

    void setName(String name);
}
