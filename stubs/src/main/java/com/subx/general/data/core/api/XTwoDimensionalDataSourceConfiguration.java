// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The settings of a data source as string keys and plain values (strings, booleans, integers),
 * so that they can be compared and saved.
 */
public class XTwoDimensionalDataSourceConfiguration
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static XTwoDimensionalDataSourceConfiguration create()
    {
        return new XTwoDimensionalDataSourceConfiguration();
    }

    protected XTwoDimensionalDataSourceConfiguration()
    {
    }

    /**
     * @return the value stored under the key, null when there is none
     */
    public Object get(String key)
    {
        return values.get(key);
    }

    /**
     * Stores a value; a null value removes the key.
     */
    public void put(String key, Object value)
    {
        if (value == null)
        {
            values.remove(key);
        }
        else
        {
            values.put(key, value);
        }
    }

    /**
     * @return the keys in the order they were first stored
     */
    public Set<String> keySet()
    {
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof XTwoDimensionalDataSourceConfiguration
            && values.equals(((XTwoDimensionalDataSourceConfiguration)other).values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
