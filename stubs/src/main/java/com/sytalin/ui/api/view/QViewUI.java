// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.view;

import com.sytalin.core.api.view.QProjectedView;

import javax.swing.JComponent;

/**
 * The UI that shows one view of a document.
 */
public interface QViewUI
{
    /**
     * @return the view shown, or null once the UI has been unwired from it
     */
    QProjectedView getDocumentView();

    JComponent getComponent();

    /**
     * Stops showing the view and lets go of it.
     */
    void unwireFromViewLayer();
}
