// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.view;

/**
 * A tab of a document frame that shows one view.
 */
public interface QTabView extends QViewContainer
{
    QViewUI getView();

    /**
     * True when the tab is among the frame's open tabs.
     */
    boolean isVisible();

    /**
     * Opens or closes the tab.
     */
    void setVisible(boolean visible);

    /**
     * Makes the tab the selected one of the frame (opening it if needed).
     */
    void setSelected(boolean selected);

    void setToolTipText(String text);
}
