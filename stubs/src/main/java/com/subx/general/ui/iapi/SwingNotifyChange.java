// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi;

import com.subx.general.core.api.change.NotifyChange;

import javax.swing.SwingUtilities;

/**
 * A notification for the Swing side of a change: it is handed to the change machinery like any
 * notification, and when that delivers it, it is queued on the event dispatch thread. Several
 * posts in a row each queue their own run.
 */
public final class SwingNotifyChange
{
    private SwingNotifyChange()
    {
    }

    public static void post(Runnable notification)
    {
        NotifyChange.post(() -> SwingUtilities.invokeLater(notification));
    }
}
