// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.view;

import javax.swing.JComponent;

/**
 * The place in a frame where a view's UI is shown.
 */
public interface QViewContainer
{
    /**
     * The component of the place, which holds the view's contents.
     */
    JComponent getComponent();
}
