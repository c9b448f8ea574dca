// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import com.subx.general.core.api.factory.IFactory;
import com.sytalin.ui.internal.spreadsheet.ModelingMatrixViewUI;
import com.sytalin.ui.internal.spreadsheet.ModelingMatrixViewUIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The factories that make the UIs of views, by id. The UI of a matrix view is made by the
 * factory registered under {@link #cModelingMatrixUIFactory}; a later registration replaces an
 * earlier one.
 */
public final class ViewUIFactoryRegistry
{
    public static final String cModelingMatrixUIFactory = "com.sytalin.ui.ModelingMatrixUIFactory";

    private static final ViewUIFactoryRegistry sInstance = new ViewUIFactoryRegistry();

    private final Map<String, IFactory<? extends ModelingMatrixViewUI>> factories = new HashMap<>();

    private ViewUIFactoryRegistry()
    {
        factories.put(cModelingMatrixUIFactory, new ModelingMatrixViewUIFactory());
    }

    public static ViewUIFactoryRegistry instance()
    {
        return sInstance;
    }

    public synchronized void register(String id, IFactory<? extends ModelingMatrixViewUI> factory)
    {
        factories.put(id, factory);
    }

    /**
     * @return the factory registered under the id, or null
     */
    public synchronized IFactory<? extends ModelingMatrixViewUI> getFactory(String id)
    {
        return factories.get(id);
    }
}
