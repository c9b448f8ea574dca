// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api;

import com.subx.document.ui.api.XDocumentApplicationUI;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.ui.internal.Application;

import java.util.Optional;

/**
 * The modelling application: its open documents and their frames.
 */
public interface QApplicationUI extends XDocumentApplicationUI
{
    static QApplicationUI getInstance()
    {
        return Application.instance();
    }

    /**
     * @return the frame that shows the document, if one is open
     */
    Optional<QModelDocumentFrame> getUIForDocument(QModelDocument document);
}
