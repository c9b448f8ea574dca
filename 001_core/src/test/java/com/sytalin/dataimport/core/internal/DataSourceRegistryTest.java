/*
 * Starts the plugin and registers an extra factory before each test, then unregisters the factory
 * before stopping the plugin. The test checks that the per-document registry leaves this factory
 * out of its list of providers and that asking twice for the same document returns the same
 * registry object.
 */
package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the source list that the Data menu (PluginStartTest) does not reach.
 */
class DataSourceRegistryTest
{
    private final Plugin plugin = new Plugin();
    private final TwoDimensionalDataSourceRegistry factories = TwoDimensionalDataSourceRegistry.instance();

    @BeforeEach
    void start() throws Exception
    {
        plugin.start();
        // The factory is built with false as its second argument, and the test expects its id to
        // be missing from the provider list. Its create returns null and is never called here.
        factories.register("test-hidden", new AbstractTwoDimensionalDataSourceFactory<ITwoDimensionalDataSource>(null, false)
        {
            @Override
            public String getLabel()
            {
                return "A hidden source";
            }

            @Override
            public String getDescription()
            {
                return getLabel();
            }

            @Override
            public ITwoDimensionalDataSource create()
            {
                return null;
            }
        });
    }

    @AfterEach
    void stop() throws Exception
    {
        factories.unregister("test-hidden");
        plugin.stop();
    }

    @Test
    void leavesOutTypesThatAreNotSelectableAndKeepsOneListADocument()
    {
        ModelDocument doc = new ModelDocument();
        QDataSourceRegistry registry = DataSourceRegistry.getRegistry(doc);
        // Providers are matched by id, the key under which the factory was registered.
        assertFalse(registry.get2DDataSourceProviders().stream().map(DataSourceProvider::getId).anyMatch("test-hidden"::equals));
        assertSame(registry, DataSourceRegistry.getRegistry(doc));
    }
}
