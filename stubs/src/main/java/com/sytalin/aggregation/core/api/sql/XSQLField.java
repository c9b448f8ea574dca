// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;

/**
 * A field read from a database by an SQL source.
 */
public interface XSQLField extends IAggregationField
{
    /**
     * @return the SQL source the field is read by
     */
    @Override
    IAggregatedDataSource getSource();

    @Override
    XSQLAggregationTable getTable();
}
