// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.general;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.ui.api.QModelDocumentFrame;

/**
 * Finds the host's objects in an action context.
 */
public class QActionUtils
{
    public static final QActionUtils cInstance = new QActionUtils();

    protected QActionUtils()
    {
    }

    /**
     * @return the document frame the context belongs to, or null when it has none
     */
    public QModelDocumentFrame getModelFrame(IActionContext context)
    {
        return context == null ? null : context.getInterface(QModelDocumentFrame.class);
    }
}
