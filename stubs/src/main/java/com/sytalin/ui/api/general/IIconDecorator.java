// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.general;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Paints a decoration (such as a warning mark) over an icon.
 */
public interface IIconDecorator
{
    /**
     * Paints the decoration over an icon of the given size painted at x, y.
     */
    void paintDecoration(Component c, Graphics g, int x, int y, int width, int height);
}
