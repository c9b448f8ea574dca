/*
 * Keeps, per model document, the list of 2D data-source types offered for selection. getRegistry
 * creates the registry on first request and stores it as an anonymous property on the document, so
 * later calls on that document find the stored instance. The constructor takes one snapshot of the
 * global TwoDimensionalDataSourceRegistry: selectable factories not on the exclusion list are
 * wrapped in providers and sorted, and factories registered after that are not seen by an existing
 * instance.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.core.api.QModelDocument;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DataSourceRegistry extends AbstractNotifier
    implements QDataSourceRegistry
{
    /**
     * Property key under which each document keeps its own registry instance.
     */
    private static final XAnonymousProperty<DataSourceRegistry> DATA_SOURCE_REGISTRY_PROP =
        XAnonymousProperty.cFactory.get("data-source-registry", DataSourceRegistry.class, false,
            false);
    //Fixed-Width DataSources shouldn't be selectable in the DataSource menus.
    private static final List<String> excludedDataSources =
        Arrays.asList("fixed-width-data-source");

    public static QDataSourceRegistry getRegistry(QModelDocument document) {
        DataSourceRegistry registry = document.get(DATA_SOURCE_REGISTRY_PROP);
        if (registry == null) {
            registry =
                new DataSourceRegistry(TwoDimensionalDataSourceRegistry.instance());
            document.set(DATA_SOURCE_REGISTRY_PROP, registry);
        }
        return registry;
    }

    private List<TwoDimensionalDataSourceProvider> dataProviders = new ArrayList<>();

    public DataSourceRegistry(TwoDimensionalDataSourceRegistry registry) {
        gather2DDataProviders(registry);
    }

    private void gather2DDataProviders(TwoDimensionalDataSourceRegistry registry) {
        // The stream's result replaces the empty initial list; sorted() relies on the natural
        // ordering of the provider type.
        dataProviders = registry.getAllEntries().stream()
            .filter(f -> f.isSelectable()
                && !excludedDataSources.contains(f.getRegisteredName()))
            .map(TwoDimensionalDataSourceProvider::new)
            .sorted()
            .collect(Collectors.toList());
    }

    @Override
    public List<TwoDimensionalDataSourceProvider> get2DDataSourceProviders() {
        // Callers get a read-only view; since the list is only assigned in the constructor, the
        // view always shows the construction-time snapshot.
        return Collections.unmodifiableList(dataProviders);
    }
}
