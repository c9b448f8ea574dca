// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

import com.subx.general.data.core.api.auth.IAuthInfoContext;

/**
 * A source of rows and columns: a text file, a database query, ...
 */
public interface ITwoDimensionalDataSource
{
    /**
     * Reads the source.
     *
     * @param context credentials for the source, may be null
     */
    ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException;

    /**
     * Reads the source for a preview. Sources that can read a part of their rows more cheaply
     * override this; by default it reads the source.
     */
    default ITwoDimensionalData getPreviewData() throws TwoDimensionalDataSourceException
    {
        return getData(null);
    }

    /**
     * Releases what the source holds open, such as a database connection. The source can still be
     * read afterwards.
     */
    default void shutdown()
    {
    }

    /**
     * @return whether the source is configured well enough to be read
     */
    boolean canGetData();

    /**
     * @return the columns of the source, empty when it cannot be read
     */
    IField[] getDescription();

    /**
     * @return the factory that made this source
     */
    ITwoDimensionalDataSourceFactory<?> getFactory();

    void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context);

    void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context);

    /**
     * @return a new source of the same kind with the same configuration
     */
    ITwoDimensionalDataSource copy(Object context);
}
