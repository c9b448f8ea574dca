// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners for an object that hands its addListener and removeListener on to it.
 * Weak listeners whose target has been collected are dropped as the list is read.
 */
public class IndirectNotifier implements INotifier
{
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized boolean addListener(IListener listener)
    {
        Objects.requireNonNull(listener, "listener");
        if (listeners.contains(listener))
        {
            return false;
        }
        return listeners.add(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return listeners.remove(listener);
    }

    /**
     * A snapshot of the listeners that are of the given type, in the order they were added, so
     * that a listener may add or remove listeners while it is called.
     */
    @SuppressWarnings("unchecked")
    public <T extends IListener> T[] getListenerArray(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (IListener listener : listeners)
        {
            if (WeakReferenceListener.isCleared(listener))
            {
                listeners.remove(listener);
            }
            else if (type.isInstance(listener))
            {
                result.add(type.cast(listener));
            }
        }
        return result.toArray((T[])Array.newInstance(type, result.size()));
    }
}
