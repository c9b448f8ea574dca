// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

public final class ObjectUtilities
{
    private ObjectUtilities()
    {
    }

    /**
     * An unchecked cast to whatever type the caller needs.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object)
    {
        return (T)object;
    }
}
