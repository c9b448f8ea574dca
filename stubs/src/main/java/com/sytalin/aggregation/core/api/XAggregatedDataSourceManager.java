// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.engine.api.QModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregated data sources a model's matrices read. There is one manager per model, kept on
 * the model.
 */
public class XAggregatedDataSourceManager
{
    public static final Factory cFactory = new Factory();

    /**
     * Finds or makes the manager of a model.
     */
    public static class Factory
    {
        private static final XAnonymousProperty<XAggregatedDataSourceManager> MANAGER_PROPERTY =
            XAnonymousProperty.cFactory.get("aggregated-data-source-manager", XAggregatedDataSourceManager.class,
                false, false);

        protected Factory()
        {
        }

        public synchronized XAggregatedDataSourceManager getManager(QModel model)
        {
            XAggregatedDataSourceManager manager = model.get(MANAGER_PROPERTY);
            if (manager == null)
            {
                manager = new XAggregatedDataSourceManager(model);
                model.set(MANAGER_PROPERTY, manager);
            }
            return manager;
        }
    }

    private final QModel model;
    private final List<IAggregatedDataSource> dataSources = new ArrayList<>();

    protected XAggregatedDataSourceManager(QModel model)
    {
        this.model = model;
    }

    /**
     * Registers a source with the model. A source that is registered already is not added twice.
     * A source that needs the model is given it.
     *
     * @return the registered source, which callers should use from now on
     */
    public synchronized IAggregatedDataSource addDataSource(IAggregatedDataSource dataSource)
    {
        for (IAggregatedDataSource registered : dataSources)
        {
            if (registered == dataSource)
            {
                return registered;
            }
        }
        if (dataSource instanceof INeedsModel)
        {
            ((INeedsModel)dataSource).setModel(model);
        }
        dataSources.add(dataSource);
        return dataSource;
    }

    /**
     * @return whether the source was registered
     */
    public synchronized boolean removeDataSource(IAggregatedDataSource dataSource)
    {
        return dataSources.removeIf(registered -> registered == dataSource);
    }

    /**
     * @return the registered sources, in the order they were added
     */
    public synchronized List<IAggregatedDataSource> getDataSources()
    {
        return new ArrayList<>(dataSources);
    }
}
