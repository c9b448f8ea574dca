package com.sytalin.dataimport.ui.api;

import com.sytalin.dataimport.ui.internal.source.DataSourcePanelRegistry;
import com.subx.general.core.api.factory.IFactory;

/**
 * Extension Point for registering {@link AbstractDataSourcePanel} with an extension id.
 *
 * New data sources panels must extend {@link AbstractDataSourcePanel}.
 */
@SuppressWarnings("restriction")
public interface XDataSourcePanelRegistry {

	/**
	 * The only link from this API interface to the internal package, which is why the restriction
	 * warning is suppressed.
	 */
	public static XDataSourcePanelRegistry getInstance() {
		return DataSourcePanelRegistry.getInstance();
	}

	/**
	 * Registers the given {@link AbstractDataSourcePanel} subclass.
	 *
	 * @param id  string identifier for the particular data source.
	 * @param delegate thunk to construct the data panel.
	 */
	public void register(String id, IFactory<? extends AbstractDataSourcePanel> delegate);

	/**
	 * Unregisters the given {@link AbstractDataSourcePanel} subclass.
	 *
	 * @param id string identifier previously registered.
	 */
	public void unregister(String id);

	/**
	 * Provides the factory associated with the given id.
	 *
	 * @param id string identifier previously registered and to search for.
	 *
	 * @return the factory registered for the id.
	 */
	public IFactory<? extends AbstractDataSourcePanel> getFactory(String id);
}
