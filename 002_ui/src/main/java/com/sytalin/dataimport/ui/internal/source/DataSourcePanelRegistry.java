package com.sytalin.dataimport.ui.internal.source;

import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.api.XDataSourcePanelRegistry;
import com.subx.general.core.api.factory.IFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for all the data source types supported, including factories.
 */
public class DataSourcePanelRegistry implements XDataSourcePanelRegistry
{
  /** Local cached instance. */
  private static XDataSourcePanelRegistry sInstance = new DataSourcePanelRegistry();

  /**
   * @return Cached registry instance.
   */
  public static XDataSourcePanelRegistry getInstance()
  {
    // An eagerly created singleton. The constructor is private, so this is the only instance.
    return sInstance;
  }

  /** Map from registered type names to factories. */
  Map<String, IFactory<? extends AbstractDataSourcePanel>> paneFactories;

  private DataSourcePanelRegistry()
  {
    // A plain HashMap with no locking.
    paneFactories = new HashMap<String, IFactory<? extends AbstractDataSourcePanel>>();
  }

  /**
   * Registers a factory with the panel registry.
   * 
   * @param typeName The type name to register under.
   * @param factory The factory used to create the panels.
   */
  @Override
  public void register(String typeName,
      IFactory<? extends AbstractDataSourcePanel> factory)
  {
    // Registering the same type name again replaces the earlier factory.
    paneFactories.put(typeName, factory);
  }

  /**
   * Unregisters a panel factory.
   * 
   * @param typeName The name of the data source type to unregister.
   */
  @Override
  public void unregister(String typeName)
  {
    // Unregistering an unknown name has no effect.
    paneFactories.remove(typeName);
  }

  /**
   * Retrieves a factory from the registry.
   * 
   * @return The requested factory or <code>null</code> if it is not registered.
   */
  @Override
  public IFactory<? extends AbstractDataSourcePanel> getFactory(String typeName)
  {
    // A null return makes the configuration pane show an "unsupported" label instead of a panel.
    return paneFactories.get(typeName);
  }
}
