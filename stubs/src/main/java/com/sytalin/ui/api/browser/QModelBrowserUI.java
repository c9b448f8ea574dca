// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.browser;

import com.sytalin.core.api.browser.QModelDocumentNode;

/**
 * The tree in a frame that lists the document's views.
 */
public interface QModelBrowserUI
{
    void setSelectedDocumentNode(QModelDocumentNode node);

    QModelBrowserUISelection getSelection();
}
