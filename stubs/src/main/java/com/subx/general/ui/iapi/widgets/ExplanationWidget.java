// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * A small "?" mark that explains the control beside it in its tooltip. The explanation is asked
 * for each time the tooltip shows, so it can depend on the current state.
 */
public class ExplanationWidget extends JLabel
{
    private static final int SIZE = 14;

    private final Supplier<String> explanation;

    public ExplanationWidget(Supplier<String> explanation)
    {
        super(new MarkIcon());
        this.explanation = explanation;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText()
    {
        return explanation.get();
    }

    /**
     * A round mark with a question sign in it.
     */
    private static final class MarkIcon implements Icon
    {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Color color = c != null && !c.isEnabled() ? Color.LIGHT_GRAY : new Color(0x6a8caf);
                g2.setColor(color);
                g2.fillOval(x, y, SIZE - 1, SIZE - 1);
                Font base = UIManager.getFont("Label.font");
                g2.setFont((base != null ? base : g2.getFont()).deriveFont(Font.BOLD, SIZE - 4f));
                g2.setColor(Color.WHITE);
                FontMetrics metrics = g2.getFontMetrics();
                String mark = "?";
                int tx = x + (SIZE - 1 - metrics.stringWidth(mark)) / 2;
                int ty = y + (SIZE - 1 - metrics.getHeight()) / 2 + metrics.getAscent();
                g2.drawString(mark, tx, ty);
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
}
