// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import java.util.List;

/**
 * One column of an OLAP import, as the import was configured.
 */
public class ColumnDefinition implements QColumnDefinition
{
    private final String name;
    private final Type type;
    private final boolean skipped;
    private final List<ItemType> itemTypes;

    public ColumnDefinition(String name, Type type, boolean skipped, List<ItemType> itemTypes)
    {
        this.name = name;
        this.type = type;
        this.skipped = skipped;
        this.itemTypes = List.copyOf(itemTypes);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public boolean isSkipped()
    {
        return skipped;
    }

    @Override
    public List<ItemType> getItemTypes()
    {
        return itemTypes;
    }
}
