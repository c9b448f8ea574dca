package com.sytalin.dataimport.core.api;

import com.sytalin.core.api.QModelDocument;
import com.sytalin.dataimport.core.internal.DataSourceRegistry;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;

import java.util.List;

/**
 * Registry of data source providers. Listeners registered through INotifier receive
 * QDataSourceRegistry.Listener events.
 */
public interface QDataSourceRegistry extends INotifier {

	/**
	 * Listener Interface QDataSourceRegistry.Listener
	 */
	interface Listener extends IListener {

		/**
		 * Notifies that the saved data sources of the registry changed.
		 */
		void savedDataSourcesChanged(QDataSourceRegistry registry);

	}

	/**
	 * Takes a document, so the registry is reached per document rather than through a single
	 * global instance.
	 */
	static QDataSourceRegistry getInstance(QModelDocument doc) {
		return DataSourceRegistry.getRegistry(doc);
	}

	/**
	 * Returns the providers for two-dimensional data sources.
	 * 
	 * @return the 2D data source providers
	 */
	List<? extends DataSourceProvider<ITwoDimensionalDataSource>> get2DDataSourceProviders();
}
