// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.engine.api.QModel;

/**
 * The manager of the sources of one model, as the factory makes it.
 */
public class AggregatedDataSourceManager extends XAggregatedDataSourceManager
{
    public AggregatedDataSourceManager(QModel model)
    {
        super(model);
    }

    /**
     * @return the model's manager, made on first use
     */
    public static AggregatedDataSourceManager getManager(QModel model)
    {
        return (AggregatedDataSourceManager)cFactory.getManager(model);
    }
}
