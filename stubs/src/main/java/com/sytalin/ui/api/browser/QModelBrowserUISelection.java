// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.browser;

import com.sytalin.core.api.browser.QModelDocumentNode;

import java.util.List;

/**
 * The nodes selected in a model browser.
 */
public interface QModelBrowserUISelection
{
    List<QModelDocumentNode> getSelectedNodes();
}
