// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.source.jdbc;

import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;

/**
 * Makes the JDBC data sources of data links. Subclasses give the label, the description and the
 * source they make.
 */
public abstract class JDBC2DDataSourceFactory extends AbstractTwoDimensionalDataSourceFactory<JDBC2DDataSource>
{
    protected JDBC2DDataSourceFactory()
    {
        super(null, true);
    }

    @Override
    public abstract JDBC2DDataSource create();
}
