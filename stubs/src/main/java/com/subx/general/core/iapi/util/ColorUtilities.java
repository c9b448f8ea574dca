// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import java.awt.Color;

public final class ColorUtilities
{
    private ColorUtilities()
    {
    }

    /**
     * The colour seen when the top colour is laid over the base with the given opacity: 0 gives
     * the base, 1 the top colour. The base's alpha is kept.
     */
    public static Color soverColor(Color base, Color top, float opacity)
    {
        float a = Math.max(0f, Math.min(1f, opacity));
        return new Color(mix(base.getRed(), top.getRed(), a), mix(base.getGreen(), top.getGreen(), a),
            mix(base.getBlue(), top.getBlue(), a), base.getAlpha());
    }

    private static int mix(int base, int top, float opacity)
    {
        return Math.round(base + (top - base) * opacity);
    }
}
