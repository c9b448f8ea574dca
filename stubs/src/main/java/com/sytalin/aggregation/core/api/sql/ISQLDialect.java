// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.AggregationFunction;

/**
 * What differs between the SQL of one database and another.
 */
public interface ISQLDialect
{
    /**
     * How a query is limited to a number of rows.
     */
    enum LimitSyntax
    {
        /** SELECT ... LIMIT n */
        LIMIT,
        /** SELECT TOP n ... */
        TOP,
        /** SELECT ... FETCH FIRST n ROWS ONLY */
        FETCH_FIRST,
        /** SELECT ... WHERE ROWNUM &lt;= n */
        ROWNUM,
        /** The database's way is not known. */
        UNSUPPORTED
    }

    LimitSyntax getLimitSyntax();

    /**
     * @return whether the database has the aggregate function
     */
    boolean supports(AggregationFunction function);
}
