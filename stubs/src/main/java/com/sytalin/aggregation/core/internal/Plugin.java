// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

/**
 * The aggregation plug-in of the host.
 */
public final class Plugin
{
    private Plugin()
    {
    }

    /**
     * @return the plug-in's id, which also names its folder of user configuration
     */
    public static String getNamespace()
    {
        return "com.sytalin.aggregation.core";
    }
}
