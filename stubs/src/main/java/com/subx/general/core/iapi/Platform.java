// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public final class Platform
{
    private Platform()
    {
    }

    public static boolean isOSX()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }
}
