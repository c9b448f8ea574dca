// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.change;

import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;

/**
 * Adding a listener to a notifier, or removing it, as a change that undo takes back.
 */
public final class ListenerChange
{
    private ListenerChange()
    {
    }

    /**
     * Nothing happens when there is no notifier.
     *
     * @param add true to add the listener now, false to remove it
     */
    public static void post(INotifier notifier, IListener listener, boolean add)
    {
        if (notifier == null)
        {
            return;
        }
        Runnable adding = () -> notifier.addListener(listener);
        Runnable removing = () -> notifier.removeListener(listener);
        Change.post(add ? adding : removing, add ? removing : adding);
    }
}
