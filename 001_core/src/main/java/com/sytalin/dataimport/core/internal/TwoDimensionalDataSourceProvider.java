/*
 * Adapts one registered 2D data-source factory to the DataSourceProvider type: id, label and
 * description are read from the factory on every call, and createSource delegates to the factory's
 * create() each time. The registry builds one of these for each selectable factory it keeps.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;

public class TwoDimensionalDataSourceProvider
        extends DataSourceProvider<ITwoDimensionalDataSource> {
    ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource> factory;

    public TwoDimensionalDataSourceProvider(
        ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource> factory) {
        this.factory = factory;
    }

    @Override
    public String getId() {
        return factory.getRegisteredName();
    }

    @Override
    public String getLabel() {
        return factory.getLabel();
    }

    @Override
    public String getDescription() {
        return factory.getDescription();
    }

    @Override
    public ITwoDimensionalDataSource createSource() {
        return factory.create();
    }
}
