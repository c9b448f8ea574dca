// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.property;

import java.util.Objects;

/**
 * A key under which an object of type T keeps a value of type V. Properties are compared by
 * identity, so two properties with one name are still different keys.
 */
public abstract class XProperty<T, V>
{
    private final String name;
    private final Class<V> valueType;

    protected XProperty(String name, Class<V> valueType)
    {
        this.name = Objects.requireNonNull(name, "name");
        this.valueType = Objects.requireNonNull(valueType, "valueType");
    }

    public String getName()
    {
        return name;
    }

    public Class<V> getValueType()
    {
        return valueType;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
