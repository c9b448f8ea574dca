// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.actions;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;

/**
 * Static helpers for the host's actions.
 */
public final class ActionUtilities
{
    private ActionUtilities()
    {
    }

    /**
     * @return the document frame the context belongs to, or null when it has none
     */
    public static QModelDocumentFrame getModelFrame(IActionContext context)
    {
        return QActionUtils.cInstance.getModelFrame(context);
    }
}
