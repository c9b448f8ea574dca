// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

/**
 * Base for objects that send events to their listeners.
 */
public abstract class AbstractNotifier implements INotifier
{
    private final IndirectNotifier notifier = new IndirectNotifier();

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    protected <T extends IListener> T[] getListenerArray(Class<T> type)
    {
        return notifier.getListenerArray(type);
    }
}
