// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QItem;

import java.util.HashMap;
import java.util.Map;

public class Item extends CategoryNode implements QItem
{
    private final Map<String, Object> descriptorValues = new HashMap<>();

    public Item(String name)
    {
        super(name);
    }

    /**
     * @return the value the item shows for a descriptor of its category, or null
     */
    public synchronized Object getDescriptorValue(String descriptor)
    {
        return descriptorValues.get(descriptor);
    }

    /**
     * Sets the value the item shows for a descriptor of its category; null clears it.
     */
    public synchronized void setDescriptorValue(String descriptor, Object value)
    {
        if (value == null)
        {
            descriptorValues.remove(descriptor);
        }
        else
        {
            descriptorValues.put(descriptor, value);
        }
    }
}
