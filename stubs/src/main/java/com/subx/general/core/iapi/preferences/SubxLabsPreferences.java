// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.preferences;

/**
 * The user's choices about features still being tried out. They are read once from the system
 * properties: subx.labs.experimentalUX=true turns on the experimental user interface.
 */
public final class SubxLabsPreferences
{
    private static final SubxLabsPreferences cPreferences = new SubxLabsPreferences();

    private final boolean useExperimentalUX;

    private SubxLabsPreferences()
    {
        useExperimentalUX = Boolean.getBoolean("subx.labs.experimentalUX");
    }

    public static SubxLabsPreferences getPreferences()
    {
        return cPreferences;
    }

    public boolean isUseExperimentalUX()
    {
        return useExperimentalUX;
    }
}
