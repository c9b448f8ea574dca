// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class FontUtilities
{
    private FontUtilities()
    {
    }

    public static Font getFont(String name, int style, int size)
    {
        return new Font(name, style, size);
    }

    /**
     * Turns on antialiased text on the graphics, for drawing with the font.
     */
    public static void setupAntialiasing(Graphics graphics, Font font)
    {
        if (graphics instanceof Graphics2D)
        {
            ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        if (font != null)
        {
            graphics.setFont(font);
        }
    }
}
