// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import java.lang.reflect.Constructor;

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

    /**
     * A value read as a yes or no: a Boolean as it is, a number as true when it is not zero, and
     * a text as true when it is "true" in any case. Anything else, and null, is false.
     */
    public static boolean getBooleanValue(Object value)
    {
        if (value instanceof Boolean)
        {
            return (Boolean)value;
        }
        if (value instanceof Number)
        {
            return ((Number)value).doubleValue() != 0;
        }
        if (value instanceof CharSequence)
        {
            return Boolean.parseBoolean(value.toString().trim());
        }
        return false;
    }

    /**
     * A new instance made with the class's constructor without arguments, which need not be
     * public.
     */
    public static <T> T newInstance(Class<T> type) throws ReflectiveOperationException
    {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
