package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

class DataSourceRegistryTest
{
    private final Plugin plugin = new Plugin();
    private final TwoDimensionalDataSourceRegistry factories = TwoDimensionalDataSourceRegistry.instance();
    private ITwoDimensionalDataSourceFactory<?> fixedWidth;

    @BeforeEach
    void start() throws Exception
    {
        plugin.start();
        // Labels that would sort first if the filters let them through.
        factories.register("test-hidden", factory("A hidden source", false));
        fixedWidth = factories.findFactory("fixed-width-data-source");
        factories.register("fixed-width-data-source", factory("A fixed-width source", true));
    }

    @AfterEach
    void stop() throws Exception
    {
        factories.unregister("test-hidden");
        factories.register("fixed-width-data-source", fixedWidth);
        plugin.stop();
    }

    @Test
    void listsSelectableSourcesByLabelWithoutFixedWidth()
    {
        ModelDocument doc = new ModelDocument();
        QDataSourceRegistry registry = DataSourceRegistry.getRegistry(doc);

        List<? extends DataSourceProvider<ITwoDimensionalDataSource>> providers = registry.get2DDataSourceProviders();
        List<String> labels = providers.stream().map(DataSourceProvider::getLabel).collect(Collectors.toList());
        assertEquals(labels.stream().sorted().collect(Collectors.toList()), labels);
        assertTrue(labels.contains(Messages.getString("DatabaseDataSourceFactory.DataSourceName")));
        List<String> ids = providers.stream().map(DataSourceProvider::getId).collect(Collectors.toList());
        assertFalse(ids.contains("test-hidden") || ids.contains("fixed-width-data-source"));
        assertEquals(factories.getAllEntries().stream().filter(f -> f.isSelectable()).count() - 1, ids.size());
        DataSourceProvider<ITwoDimensionalDataSource> database =
            providers.get(ids.indexOf("jdbc-data-source"));
        assertEquals(Messages.getString("DatabaseDataSourceFactory.DataSourceName"), database.getLabel());
        assertInstanceOf(QDatabaseDataSource.class, database.createSource());
        assertSame(registry, DataSourceRegistry.getRegistry(doc));
    }

    private static AbstractTwoDimensionalDataSourceFactory<ITwoDimensionalDataSource> factory(String label,
        boolean selectable)
    {
        return new AbstractTwoDimensionalDataSourceFactory<>(null, selectable)
        {
            @Override
            public String getLabel()
            {
                return label;
            }

            @Override
            public String getDescription()
            {
                return label;
            }

            @Override
            public ITwoDimensionalDataSource create()
            {
                return null;
            }
        };
    }
}
