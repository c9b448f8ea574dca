// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;

import java.awt.datatransfer.Transferable;

/**
 * Takes fields dropped on an axis of a matrix being configured: each becomes a category.
 */
public final class QueryResultAxisDropTarget
{
    private QueryResultAxisDropTarget()
    {
    }

    /**
     * @return whether the drag carries fields, which any axis takes
     */
    public static boolean canAccept(Transferable transferable, AbstractCategoryTileContainer.Axis axis)
    {
        return axis != null && !FieldDrops.getFields(transferable).isEmpty();
    }
}
