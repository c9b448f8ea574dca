// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationRowField;

/**
 * The root table of an SQL source: the database table, or the query, it reads.
 */
public class SQLAggregationMasterTable extends SQLAggregationTable
{
    private final IAggregationRowField rowField = new SQLRowField(this);

    /**
     * @param name the table's name, or null for a query, which is named after the source
     */
    SQLAggregationMasterTable(SQLAggregatedDataSource source, String name)
    {
        super(source, name);
    }

    IAggregationRowField getMasterRowField()
    {
        return rowField;
    }

    @Override
    public IAggregationRowField getRowField()
    {
        return rowField;
    }
}
