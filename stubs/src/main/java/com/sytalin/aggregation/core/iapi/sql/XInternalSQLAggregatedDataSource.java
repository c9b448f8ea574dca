// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi.sql;

import com.subx.jdbc.core.iapi.meta.DatabaseSchema;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;

/**
 * An SQL source with the calls that reach into its database.
 */
public abstract class XInternalSQLAggregatedDataSource extends XSQLAggregatedDataSource
{
    /**
     * @return the schema the source's table is in, read from the database's metadata
     * @throws com.sytalin.aggregation.core.api.AggregatorRuntimeException when the database cannot
     *         be read
     */
    public abstract DatabaseSchema getDatabaseSchema();
}
