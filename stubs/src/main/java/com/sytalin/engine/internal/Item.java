// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QItem;

public class Item extends CategoryNode implements QItem
{
    public Item(String name)
    {
        super(name);
    }
}
