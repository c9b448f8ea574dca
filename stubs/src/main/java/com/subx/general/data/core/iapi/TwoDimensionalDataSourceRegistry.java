// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.fixed.XFixedWidthFileDataSource;
import com.subx.general.data.core.iapi.text.XClipboardText2DDataSource;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.general.data.core.internal.xml.XMLDataSource;
import com.sytalin.datalink.core.iapi.source.matrix.MatrixDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data source factories known to the application, by name. The application's own sources
 * (text, fixed-width text, clipboard text, XML and matrix) are registered from the start under
 * their factories' names; plug-ins add theirs.
 */
public class TwoDimensionalDataSourceRegistry
{
    private static final TwoDimensionalDataSourceRegistry cInstance = new TwoDimensionalDataSourceRegistry();

    public static TwoDimensionalDataSourceRegistry instance()
    {
        return cInstance;
    }

    private final Map<String, ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource>> factories =
        new LinkedHashMap<>();

    protected TwoDimensionalDataSourceRegistry()
    {
        for (ITwoDimensionalDataSourceFactory<?> factory : List.of(XDelimitedText2DDataSource.cFactory,
            XFixedWidthFileDataSource.cFactory, XClipboardText2DDataSource.cFactory, XMLDataSource.cFactory,
            MatrixDataSource.cFactory))
        {
            register(factory.getRegisteredName(), factory);
        }
    }

    /**
     * Registers a factory under a name, replacing any factory registered under it before, and
     * tells the factory its name.
     */
    public synchronized void register(String name,
        ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource> factory)
    {
        factory.setRegisteredName(name);
        factories.put(name, factory);
    }

    /**
     * @return the factory that was registered under the name, or null
     */
    public synchronized ITwoDimensionalDataSourceFactory<?> unregister(String name)
    {
        return factories.remove(name);
    }

    /**
     * @return the factory registered under the name, or null
     */
    public synchronized ITwoDimensionalDataSourceFactory<?> findFactory(String name)
    {
        return factories.get(name);
    }

    /**
     * @return the registered factories in the order they were registered
     */
    public synchronized List<ITwoDimensionalDataSourceFactory<? extends ITwoDimensionalDataSource>> getAllEntries()
    {
        return new ArrayList<>(factories.values());
    }
}
