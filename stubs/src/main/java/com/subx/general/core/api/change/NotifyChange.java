// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.change;

/**
 * Posts a notification that runs now and again on every undo and redo of the change around it,
 * such as a repaint.
 */
public final class NotifyChange
{
    private NotifyChange()
    {
    }

    public static void post(Runnable notification)
    {
        Change.post(notification, notification);
    }
}
