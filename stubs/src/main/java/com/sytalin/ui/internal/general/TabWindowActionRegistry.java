// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions, by their ActionRegistry names, that the context menu of a frame's tabs offers.
 */
public final class TabWindowActionRegistry
{
    private static final TabWindowActionRegistry sInstance = new TabWindowActionRegistry();

    private final List<String> contextActions = new ArrayList<>();

    private TabWindowActionRegistry()
    {
    }

    public static TabWindowActionRegistry getInstance()
    {
        return sInstance;
    }

    /**
     * Adds the action to the tabs' context menu; an action already there is not added again.
     */
    public synchronized void registerContextAction(String actionName)
    {
        if (!contextActions.contains(actionName))
        {
            contextActions.add(actionName);
        }
    }

    public synchronized void unregisterContextAction(String actionName)
    {
        contextActions.remove(actionName);
    }

    public synchronized List<String> getContextActions()
    {
        return new ArrayList<>(contextActions);
    }
}
