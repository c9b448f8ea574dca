// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import java.util.List;

/**
 * A column of the table an OLAP import reads.
 */
public interface QColumnDefinition
{
    /**
     * What an imported column becomes in the matrix.
     */
    enum Type
    {
        /** Its values become the items of a category. */
        Category,
        /** Its values are summarized into data items. */
        Item
    }

    String getName();

    Type getType();

    boolean isSkipped();

    /**
     * @return the summaries asked for an item column
     */
    List<ItemType> getItemTypes();
}
