// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.grid;

import com.sytalin.engine.api.QItem;

import java.util.Objects;

/**
 * One descriptor of one item, as a view shows it beside the item's name.
 */
public final class QItemDescriptor
{
    private final QItem item;
    private final String descriptor;

    public QItemDescriptor(QItem item, String descriptor)
    {
        this.item = item;
        this.descriptor = descriptor;
    }

    public QItem getItem()
    {
        return item;
    }

    public String getDescriptor()
    {
        return descriptor;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof QItemDescriptor && ((QItemDescriptor)other).item == item
            && Objects.equals(((QItemDescriptor)other).descriptor, descriptor);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(System.identityHashCode(item), descriptor);
    }

    @Override
    public String toString()
    {
        return item.getName() + " / " + descriptor;
    }
}
