// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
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

    private final IndirectNotifier notifier = new IndirectNotifier();

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    /**
     * @return the listeners to tell of an event
     */
    protected IAggregatedDataSource.Listener[] getListeners()
    {
        return notifier.getListenerArray(IAggregatedDataSource.Listener.class);
    }

    /**
     * @return the two-dimensional data source that is read
     */
    public abstract ITwoDimensionalDataSource getDataSource();

    /**
     * Reads another two-dimensional data source from now on.
     */
    public abstract void setDataSource(ITwoDimensionalDataSource dataSource);

    @Override
    public abstract XTwoDimensionalDataAggregatedDataSource clone();

    /**
     * @return the name the two-dimensional source's factory is registered under, such as
     *         "delimited-text-data-source"; null when it has none
     */
    public abstract String getDataSourceFactoryId();
}
