// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.collection;

import java.util.Objects;

public final class ArrayUtilities
{
    private ArrayUtilities()
    {
    }

    /**
     * Whether an element of the array equals the value.
     */
    public static <T> boolean contains(T[] array, T value)
    {
        for (T element : array)
        {
            if (Objects.equals(element, value))
            {
                return true;
            }
        }
        return false;
    }
}
