// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects that the code running on a thread can ask for by type, such as the credentials to use
 * for data sources, set by whoever started the work.
 */
public final class XThreadContext
{
    public static final XThreadContext cInstance = new XThreadContext();

    private final ThreadLocal<Map<Class<?>, Object>> objects = ThreadLocal.withInitial(HashMap::new);

    private XThreadContext()
    {
    }

    /**
     * @return the object set for the type on this thread, or null
     */
    public Object getContextObject(Class<?> type)
    {
        return objects.get().get(type);
    }

    /**
     * Sets the object this thread gives for the type; null removes it.
     */
    public <T> void setContextObject(Class<T> type, T object)
    {
        if (object == null)
        {
            objects.get().remove(type);
        }
        else
        {
            objects.get().put(type, type.cast(object));
        }
    }
}
