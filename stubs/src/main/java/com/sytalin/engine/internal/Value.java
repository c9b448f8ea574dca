// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QValue;

import java.util.Objects;

/**
 * A value holding one plain Java object; null is the empty value.
 */
public class Value implements QValue
{
    private final Object value;

    public Value(Object value)
    {
        this.value = value;
    }

    @Override
    public boolean isEmpty()
    {
        return value == null;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Value && Objects.equals(((Value)other).value, value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value == null ? "" : value.toString();
    }
}
