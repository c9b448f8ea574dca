// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A tool bar button that opens a list of choices. The plug-in draws its own pulldown buttons and
 * uses the drawing helpers here: the wedge that marks a pulldown, and images to draw on.
 */
public class InspectorToolBarPulldownButton extends JButton
{
    private static final int WEDGE_WIDTH = 7;

    private static final int WEDGE_HEIGHT = 4;

    private static ImageIcon wedgeIcon;

    /**
     * @return a transparent image of the given size
     */
    public static BufferedImage newBufferedImage(int width, int height)
    {
        return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * @return the small downward triangle drawn at the right of a pulldown button
     */
    public static synchronized ImageIcon getWedgeIcon()
    {
        if (wedgeIcon == null)
        {
            BufferedImage image = newBufferedImage(WEDGE_WIDTH, WEDGE_HEIGHT);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = UIManager.getColor("Button.foreground");
            g.setColor(color != null ? color : Color.DARK_GRAY);
            g.fillPolygon(new int[] { 0, WEDGE_WIDTH, WEDGE_WIDTH / 2 + 1, WEDGE_WIDTH / 2 },
                    new int[] { 0, 0, WEDGE_HEIGHT, WEDGE_HEIGHT }, 4);
            g.dispose();
            wedgeIcon = new ImageIcon(image);
        }
        return wedgeIcon;
    }
}
