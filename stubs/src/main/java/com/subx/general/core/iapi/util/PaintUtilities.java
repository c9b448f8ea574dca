// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import java.awt.Color;
import java.awt.Paint;

public final class PaintUtilities
{
    private PaintUtilities()
    {
    }

    /**
     * A colour with the given alpha, 0 (clear) to 255 (opaque). Other paints are returned as they
     * are.
     */
    public static Paint setAlpha(Paint paint, int alpha)
    {
        if (paint instanceof Color)
        {
            Color color = (Color)paint;
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
        }
        return paint;
    }
}
