// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.general;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifyChange;

/**
 * Something that can be in a warning state, with a message saying why. Its {@link Listener}s are
 * told when the state changes.
 */
public interface IHasWarningLevel extends INotifyChange
{
    enum WarningLevel
    {
        NONE, INFO, WARNING, ERROR
    }

    WarningLevel getWarningLevel();

    /**
     * @return the warning to show, or null when there is none
     */
    String getWarningMessage();

    interface Listener extends IListener
    {
        void warningLevelChanged(IHasWarningLevel sender);
    }
}
