/*
 * Produces DatabaseDataSource instances for the data-source registry, with label and description
 * read from the message bundle. created() recognizes only objects whose exact class is
 * DatabaseDataSource, so a subclass instance returns false.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSourceFactory;

public class DatabaseDataSourceFactory
    extends JDBC2DDataSourceFactory {
    public String getLabel()
    {
        return Messages.getString("DatabaseDataSourceFactory.DataSourceName");
    }

    public String getDescription()
    {
        return Messages.getString("DatabaseDataSourceFactory.Description");
    }

    @Override
    public DatabaseDataSource create()
    {
        return new DatabaseDataSource(this);
    }

    public boolean created(Object object)
    {
        return object.getClass() == DatabaseDataSource.class;
    }

    public Class<? extends DatabaseDataSource> getProducedType()
    {
        return DatabaseDataSource.class;
    }
}
