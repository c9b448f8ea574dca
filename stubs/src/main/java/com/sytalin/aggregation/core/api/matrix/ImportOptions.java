// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a matrix imports: what an update keeps, whether the item category shows and where imported
 * data goes in categories the source does not map.
 */
public class ImportOptions
{
    private boolean hideItemCategory;
    private UpdateBehavior updateBehavior = UpdateBehavior.REMOVE_ITEMS;
    private final Map<QCategory, QItem> dataLocations = new LinkedHashMap<>();

    public synchronized boolean isHideItemCategory()
    {
        return hideItemCategory;
    }

    /**
     * Sets whether a single data item is shown without its category.
     */
    public synchronized void setHideItemCategory(boolean hideItemCategory)
    {
        this.hideItemCategory = hideItemCategory;
    }

    public synchronized UpdateBehavior getUpdateBehavior()
    {
        return updateBehavior;
    }

    public synchronized void setUpdateBehavior(UpdateBehavior updateBehavior)
    {
        this.updateBehavior = updateBehavior;
    }

    /**
     * Makes the item the place imported data goes in the item's category.
     */
    public synchronized void setDataLocationForCategory(QItem item)
    {
        dataLocations.put(item.getCategory(), item);
    }
}
