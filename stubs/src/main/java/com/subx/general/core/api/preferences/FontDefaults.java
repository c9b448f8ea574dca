// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.preferences;

import java.awt.Color;
import java.awt.Font;
import javax.swing.UIManager;

/**
 * The fonts and text colour of the look and feel in use.
 */
public final class FontDefaults
{
    private FontDefaults()
    {
    }

    /**
     * A monospaced font of the size of the look and feel's text fields, for code such as SQL.
     */
    public static Font getDefaultCodeFont()
    {
        Font text = UIManager.getFont("TextField.font");
        int size = text != null ? text.getSize() : 12;
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }

    /**
     * The colour of label text.
     */
    public static Color getDefaultFontColor()
    {
        Color color = UIManager.getColor("Label.foreground");
        return color != null ? color : Color.BLACK;
    }
}
