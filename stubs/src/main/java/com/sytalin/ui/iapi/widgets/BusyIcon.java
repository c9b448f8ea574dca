// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A spinner of spokes that turns while something is being fetched.
 */
public class BusyIcon extends JComponent
{
    private static final int SPOKES = 12;

    private final Color spokeColor;
    private final Color background;
    private final Timer timer;
    private int step;

    /**
     * @param spokeColor the colour of the spokes (the default foreground when null)
     * @param background the colour behind them (transparent when null)
     */
    public BusyIcon(Color spokeColor, Color background)
    {
        this.spokeColor = spokeColor;
        this.background = background;
        this.timer = new Timer(80, e -> {
            step = (step + 1) % SPOKES;
            repaint();
        });
        setOpaque(background != null);
    }

    /**
     * Starts turning.
     */
    public void spin()
    {
        timer.start();
        repaint();
    }

    /**
     * Stops turning and shows nothing.
     */
    public void off()
    {
        timer.stop();
        repaint();
    }

    public boolean isSpinning()
    {
        return timer.isRunning();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        if (background != null)
        {
            g.setColor(background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (!timer.isRunning())
        {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int size = Math.min(getWidth(), getHeight());
            double outer = size / 2.0 * 0.8;
            double inner = outer * 0.45;
            g2.translate(getWidth() / 2.0, getHeight() / 2.0);
            g2.setStroke(new BasicStroke(Math.max(1f, size / 20f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Color color = spokeColor != null ? spokeColor : getForeground();
            for (int i = 0; i < SPOKES; i++)
            {
                // The spoke at the current step is darkest; the ones behind it fade out.
                int age = (step - i + SPOKES) % SPOKES;
                int alpha = 255 - age * (200 / SPOKES);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(40, alpha)));
                double angle = 2 * Math.PI * i / SPOKES;
                g2.drawLine((int)(Math.cos(angle) * inner), (int)(Math.sin(angle) * inner),
                    (int)(Math.cos(angle) * outer), (int)(Math.sin(angle) * outer));
            }
        }
        finally
        {
            g2.dispose();
        }
    }
}
