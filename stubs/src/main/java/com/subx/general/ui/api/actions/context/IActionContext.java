// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.context;

import com.subx.general.core.api.operation.IOperationContext;

/**
 * Where an action runs: a frame, a view or a panel. It gives the objects it knows by type (the
 * frame, the selection, the view...) and performs named operations for them.
 */
public interface IActionContext extends IOperationContext
{
    /** Why the objects a context gives have changed. */
    enum ContextChangeType
    {
        VIEW_FOCUS_CHANGE
    }

    /**
     * Returns the object of the given type that this context knows, or null when it has none.
     */
    <T> T getInterface(Class<T> clazz);

    /**
     * Told before this context stops being the current one of its parent.
     */
    default void willLoseCurrent(IActionContextParent parent)
    {
    }

    /**
     * Told after this context has become the current one of its parent.
     */
    default void didGainCurrent(IActionContextParent parent)
    {
    }
}
