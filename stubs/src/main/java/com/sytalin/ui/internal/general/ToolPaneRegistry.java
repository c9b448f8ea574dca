// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import com.subx.general.core.api.factory.IFactory;
import com.sytalin.ui.api.view.AbstractToolPane;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tool panes a frame can show beside its views, by id. A frame makes its own pane from the
 * factory when the pane is first shown.
 */
public final class ToolPaneRegistry
{
    private static final ToolPaneRegistry sInstance = new ToolPaneRegistry();

    private final Map<String, IFactory<? extends AbstractToolPane>> factories = new LinkedHashMap<>();
    private final Map<String, String> titles = new LinkedHashMap<>();

    private ToolPaneRegistry()
    {
    }

    public static ToolPaneRegistry instance()
    {
        return sInstance;
    }

    public synchronized void register(String id, String title, IFactory<? extends AbstractToolPane> factory)
    {
        factories.put(id, factory);
        titles.put(id, title);
    }

    /**
     * @return a new pane of the id, or null when none is registered
     */
    public synchronized AbstractToolPane create(String id)
    {
        IFactory<? extends AbstractToolPane> factory = factories.get(id);
        return factory == null ? null : factory.create();
    }

    public synchronized String getTitle(String id)
    {
        return titles.getOrDefault(id, id);
    }
}
