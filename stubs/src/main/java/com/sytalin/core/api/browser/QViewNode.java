// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.browser;

import com.sytalin.core.api.view.QProjectedView;

/**
 * The browser node of one of the document's views.
 */
public interface QViewNode extends QModelDocumentNode
{
    QProjectedView getView();
}
