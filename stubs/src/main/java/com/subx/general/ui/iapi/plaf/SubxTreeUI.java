// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * The host's tree look: the basic tree UI without the lines between nodes. Trees subclass it to
 * change how mouse events are handled or to open up toggleExpandState.
 */
public class SubxTreeUI extends BasicTreeUI {

    @Override
    protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
        // No lines between nodes.
    }

    @Override
    protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
        // No lines between nodes.
    }
}
