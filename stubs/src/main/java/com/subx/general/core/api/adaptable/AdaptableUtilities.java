// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.adaptable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asking an object for one of its interfaces. An object adapts to the types it implements.
 */
public final class AdaptableUtilities
{
    private AdaptableUtilities()
    {
    }

    /**
     * Every interface the object's class implements, directly or through its superclasses and
     * superinterfaces; empty for null.
     */
    public static Set<Class<?>> getAllInterfaces(Object object)
    {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        if (object == null)
        {
            return interfaces;
        }
        Deque<Class<?>> open = new ArrayDeque<>();
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            open.addAll(Arrays.asList(c.getInterfaces()));
        }
        while (!open.isEmpty())
        {
            Class<?> type = open.removeFirst();
            if (interfaces.add(type))
            {
                open.addAll(Arrays.asList(type.getInterfaces()));
            }
        }
        return interfaces;
    }

    /**
     * @return the object itself when it is of the type, else null
     */
    public static Object getInterface(Object object, Class<?> type)
    {
        return type.isInstance(object) ? object : null;
    }

    /**
     * What an adaptable object answers when it has no adapter of its own for the type.
     */
    public static <T> T defaultGetInterface(Object self, Class<T> type)
    {
        return type.isInstance(self) ? type.cast(self) : null;
    }

    public static Set<Class<?>> defaultGetAllInterfaces(Object self)
    {
        return getAllInterfaces(self);
    }
}
