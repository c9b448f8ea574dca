// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.general;

import javax.swing.Icon;

/**
 * Something shown with an icon that a decorator paints over.
 */
public interface IHasDecoratedIcon
{
    /**
     * The icon without decoration.
     */
    Icon getBaseIcon();

    /**
     * Told when the decoration of the icon has changed, so that whatever shows it can repaint.
     */
    void iconDecorationChanged(IIconDecorator iconDecorator);
}
