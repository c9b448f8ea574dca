// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreAggregatedDataSource;

/**
 * An aggregated data source that reads all the rows of a two-dimensional data source (a text
 * file, a query, ...) and aggregates them in memory.
 */
public abstract class XTwoDimensionalDataAggregatedDataSource implements IAggregatedDataSource, INeedsModel
{
    public static final Factory cFactory = new Factory();

    /**
     * Makes sources on two-dimensional data sources.
     */
    public static class Factory
    {
        protected Factory()
        {
        }

        public XTwoDimensionalDataAggregatedDataSource create(ITwoDimensionalDataSource source)
        {
            return new ColumnStoreAggregatedDataSource(source);
        }
    }

    /**
     * @return the two-dimensional data source that is read
     */
    public abstract ITwoDimensionalDataSource getDataSource();

    /**
     * @return the name the two-dimensional source's factory is registered under, such as
     *         "delimited-text-data-source"; null when it has none
     */
    public abstract String getDataSourceFactoryId();
}
