// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;

/**
 * A small database drum in the lower right corner, painted over an icon to mark a matrix that
 * imports from a data source.
 */
public class AggregationIconDecorator implements Icon
{
    private static final int SIZE = 20;
    private static final int DRUM = 9;
    private static final Color FILL = new Color(0x4a, 0x86, 0xc8);
    private static final Color EDGE = new Color(0x23, 0x4e, 0x80);

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Graphics2D g2 = (Graphics2D)g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int left = x + SIZE - DRUM - 1;
            int top = y + SIZE - DRUM - 1;
            int cap = DRUM / 3;
            g2.setColor(FILL);
            g2.fillRect(left, top + cap / 2, DRUM, DRUM - cap);
            g2.fillOval(left, top + DRUM - cap - 1, DRUM, cap);
            g2.setColor(EDGE);
            g2.drawLine(left, top + cap / 2, left, top + DRUM - cap / 2 - 1);
            g2.drawLine(left + DRUM, top + cap / 2, left + DRUM, top + DRUM - cap / 2 - 1);
            g2.drawArc(left, top + DRUM - cap - 1, DRUM, cap, 180, 180);
            g2.setColor(FILL.brighter());
            g2.fillOval(left, top, DRUM, cap);
            g2.setColor(EDGE);
            g2.drawOval(left, top, DRUM, cap);
        }
        finally
        {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth()
    {
        return SIZE;
    }

    @Override
    public int getIconHeight()
    {
        return SIZE;
    }
}
