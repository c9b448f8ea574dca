// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.property;

import java.util.HashMap;
import java.util.Map;

/**
 * A property that any object may carry, looked up by name through {@link #cFactory}.
 */
public class XAnonymousProperty<V> extends XProperty<Object, V>
{
    public static final XAnonymousProperty.Factory cFactory = new Factory();

    private final boolean persistent;
    private final boolean undoable;

    private XAnonymousProperty(String name, Class<V> valueType, boolean persistent, boolean undoable)
    {
        super(name, valueType);
        this.persistent = persistent;
        this.undoable = undoable;
    }

    @Override
    public String toString()
    {
        return getName() + (persistent ? " [saved]" : "") + (undoable ? " [undoable]" : "");
    }

    /**
     * Hands out one property per name.
     */
    public static class Factory
    {
        private final Map<String, XAnonymousProperty<?>> properties = new HashMap<>();

        private Factory()
        {
        }

        /**
         * The first call for a name makes the property; later calls give the same one. Asking
         * for a known name with another value type is an error.
         *
         * @param persistent whether the value is saved with the document
         * @param undoable whether changing the value can be undone
         */
        @SuppressWarnings("unchecked")
        public synchronized <V> XAnonymousProperty<V> get(String name, Class<V> type,
            boolean persistent, boolean undoable)
        {
            XAnonymousProperty<?> property = properties.get(name);
            if (property == null)
            {
                property = new XAnonymousProperty<>(name, type, persistent, undoable);
                properties.put(name, property);
            }
            else if (property.getValueType() != type)
            {
                throw new IllegalArgumentException("Property " + name + " holds "
                    + property.getValueType().getName() + ", not " + type.getName());
            }
            return (XAnonymousProperty<V>)property;
        }
    }
}
