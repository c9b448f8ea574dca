// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.general;

import com.subx.general.core.api.notification.WeakReferenceListener;
import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.ui.api.general.IHasDecoratedIcon;
import com.sytalin.ui.api.general.IIconDecorator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An owner's base icon with a warning mark painted over its lower right corner while the owner
 * is in a warning state. The owner is told through iconDecorationChanged when its state changes.
 */
public class BasicDecoratedIcon implements Icon, IIconDecorator
{
    private final IHasDecoratedIcon owner;

    /**
     * Kept in a field: the owner holds only a weak reference to it.
     */
    private final IHasWarningLevel.Listener warningListener = sender -> decorationChanged();

    public BasicDecoratedIcon(IHasDecoratedIcon owner)
    {
        this.owner = owner;
        if (owner instanceof IHasWarningLevel)
        {
            ((IHasWarningLevel)owner).addListener(WeakReferenceListener.create(warningListener));
        }
    }

    private void decorationChanged()
    {
        owner.iconDecorationChanged(this);
    }

    /**
     * The owner's warning level, NONE when it has none.
     */
    public IHasWarningLevel.WarningLevel getWarningLevel()
    {
        if (owner instanceof IHasWarningLevel)
        {
            IHasWarningLevel.WarningLevel level = ((IHasWarningLevel)owner).getWarningLevel();
            return level == null ? IHasWarningLevel.WarningLevel.NONE : level;
        }
        return IHasWarningLevel.WarningLevel.NONE;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Icon base = owner.getBaseIcon();
        if (base != null)
        {
            base.paintIcon(c, g, x, y);
        }
        paintDecoration(c, g, x, y, getIconWidth(), getIconHeight());
    }

    @Override
    public void paintDecoration(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color color;
        switch (getWarningLevel())
        {
            case ERROR:
                color = new Color(0xD0, 0x20, 0x20);
                break;
            case WARNING:
                color = new Color(0xE8, 0x90, 0x10);
                break;
            case INFO:
                color = new Color(0x30, 0x70, 0xD0);
                break;
            default:
                return;
        }
        int size = Math.max(8, Math.min(width, height) / 2);
        int left = x + width - size;
        int top = y + height - size;
        Graphics2D g2 = (Graphics2D)g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fillOval(left, top, size, size);
            g2.setColor(Color.WHITE);
            g2.setFont(g2.getFont().deriveFont(Font.BOLD, size * 0.8f));
            FontMetrics metrics = g2.getFontMetrics();
            g2.drawString("!", left + (size - metrics.stringWidth("!")) / 2,
                top + (size + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        finally
        {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth()
    {
        Icon base = owner.getBaseIcon();
        return base == null ? 16 : base.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        Icon base = owner.getBaseIcon();
        return base == null ? 16 : base.getIconHeight();
    }
}
