// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;

/**
 * The scroll pane of a matrix grid. Its viewport can mark the grid's body as a place to drop on.
 */
public class MatrixGridScrollPane extends JScrollPane
{
    public MatrixGridScrollPane()
    {
        super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    @Override
    protected JViewport createViewport()
    {
        return new Viewport();
    }

    /**
     * A viewport that draws a dashed border around the drop zone while a drag could drop there,
     * and tints the zone while the drag is over it.
     */
    public static class Viewport extends JViewport
    {
        private boolean drawDropZoneBorder;
        private boolean highlightDropZone;
        private Rectangle dropZone;

        /**
         * @param draw whether to draw the border
         * @param zone the drop zone in the viewport's coordinates (such as the bounds of the view)
         */
        public void setDrawDropZoneBorder(boolean draw, Rectangle zone)
        {
            drawDropZoneBorder = draw;
            dropZone = zone == null ? null : new Rectangle(zone);
            repaint();
        }

        public boolean isDrawDropZoneBorder()
        {
            return drawDropZoneBorder;
        }

        public void setHighlightDropZone(boolean highlight)
        {
            highlightDropZone = highlight;
            repaint();
        }

        public boolean isHighlightDropZone()
        {
            return highlightDropZone;
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            if (!drawDropZoneBorder)
            {
                return;
            }
            Rectangle zone = dropZone == null ? new Rectangle(0, 0, getWidth(), getHeight())
                : dropZone.intersection(new Rectangle(0, 0, getWidth(), getHeight()));
            if (zone.isEmpty())
            {
                zone = new Rectangle(0, 0, getWidth(), getHeight());
            }
            Color color = UIManager.getColor("List.selectionBackground");
            if (color == null)
            {
                color = Color.BLUE;
            }
            Graphics2D g2 = (Graphics2D)g.create();
            try
            {
                if (highlightDropZone)
                {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f));
                    g2.setColor(color);
                    g2.fillRect(zone.x, zone.y, zone.width, zone.height);
                    g2.setComposite(AlphaComposite.SrcOver);
                }
                g2.setColor(color);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    new float[] { 6f, 4f }, 0f));
                g2.drawRect(zone.x + 1, zone.y + 1, zone.width - 3, zone.height - 3);
            }
            finally
            {
                g2.dispose();
            }
        }
    }
}
