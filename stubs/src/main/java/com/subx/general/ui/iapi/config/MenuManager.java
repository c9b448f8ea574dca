// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The menu configurations of the application, kept in order under the path of the place that
 * shows them (a context menu, a menu of the menu bar). A configuration is addressed as its path,
 * "/" and its name. Listeners hear of every change, or once at the end of a batch of changes.
 */
public class MenuManager
{
    private static final MenuManager cInstance = new MenuManager();

    private final Map<String, List<MenuConfiguration>> configurations = new LinkedHashMap<>();

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    private int batchDepth;

    private boolean changedInBatch;

    public static MenuManager instance()
    {
        return cInstance;
    }

    /**
     * Adds the configuration at the end of the path, or puts it in the place of the one of the same
     * name already there.
     */
    public void putMenuConfiguration(MenuConfiguration configuration, String path)
    {
        synchronized (this) {
            List<MenuConfiguration> list = configurations.computeIfAbsent(normalize(path), p -> new ArrayList<>());
            int index = indexOf(list, configuration.getName());
            if (index >= 0)
                list.set(index, configuration);
            else
                list.add(configuration);
        }
        changed();
    }

    /**
     * Removes the configuration addressed by its path and name ("path/name").
     */
    public void removeMenuConfiguration(String pathAndName)
    {
        String key = normalize(pathAndName);
        boolean removed = false;
        synchronized (this) {
            for (Map.Entry<String, List<MenuConfiguration>> entry : configurations.entrySet())
                removed |= entry.getValue().removeIf(c -> key.equals(entry.getKey() + "/" + c.getName()));
        }
        if (removed)
            changed();
    }

    public synchronized List<MenuConfiguration> getMenuConfigurations(String path)
    {
        List<MenuConfiguration> list = configurations.get(normalize(path));
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public synchronized void beginBatchChanges()
    {
        batchDepth++;
    }

    public void endBatchChanges()
    {
        boolean notify;
        synchronized (this) {
            batchDepth = Math.max(0, batchDepth - 1);
            notify = batchDepth == 0 && changedInBatch;
            if (notify)
                changedInBatch = false;
        }
        if (notify)
            fireChanged();
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    private void changed()
    {
        synchronized (this) {
            if (batchDepth > 0) {
                changedInBatch = true;
                return;
            }
        }
        fireChanged();
    }

    private void fireChanged()
    {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners)
            listener.stateChanged(event);
    }

    private static int indexOf(List<MenuConfiguration> list, String name)
    {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getName().equals(name))
                return i;
        return -1;
    }

    /** Paths are kept without a trailing "/". */
    private static String normalize(String path)
    {
        String result = path == null ? "" : path;
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
