// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRange;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.ui.api.grid.QMatrixViewSelection;
import com.sytalin.ui.iapi.grid.QMatrixGridUISelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What is selected in a grid: the items of the selected rows or columns.
 */
public class GridSelection implements QMatrixGridUISelection, QMatrixViewSelection, QInternalProjectionNodeRange
{
    private final QFullProjection projection;
    private final List<QItem> items;
    private final boolean empty;

    public GridSelection(QFullProjection projection, List<QItem> items, boolean empty)
    {
        this.projection = projection;
        this.items = new ArrayList<>(items);
        this.empty = empty;
    }

    @Override
    public boolean isEmpty()
    {
        return empty;
    }

    @Override
    public QInternalProjectionRange getSelectedProjectionRange()
    {
        return items.isEmpty() ? null : this;
    }

    @Override
    public QFullProjection getProjection()
    {
        return projection;
    }

    @Override
    public boolean isSingleCategorySelection()
    {
        return getCategoriesWithRanges().size() == 1;
    }

    @Override
    public Collection<QCategory> getCategoriesWithRanges()
    {
        Set<QCategory> categories = new LinkedHashSet<>();
        for (QItem item : items)
        {
            categories.add(item.getCategory());
        }
        return categories;
    }

    @Override
    public List<QItem> getItemsForCategory(QCategory category)
    {
        List<QItem> result = new ArrayList<>();
        for (QItem item : items)
        {
            if (item.getCategory() == category)
            {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The grid shows groups only by their items: when the selection holds every item of a group of
     * the first item, the outermost such group; else the first item.
     */
    @Override
    public QNode getCategorySelectionStart()
    {
        if (items.isEmpty())
        {
            return null;
        }
        QNode start = items.get(0);
        for (QParentNode parent = start.getParent(); parent instanceof QGroup && !(parent instanceof QCategory);
            parent = parent.getParent())
        {
            if (!items.containsAll(itemsOf(parent)))
            {
                break;
            }
            start = parent;
        }
        return start;
    }

    private static List<QNode> itemsOf(QParentNode parent)
    {
        List<QNode> result = new ArrayList<>();
        for (QNode child : parent.getChildren())
        {
            if (child instanceof QParentNode)
            {
                result.addAll(itemsOf((QParentNode)child));
            }
            else
            {
                result.add(child);
            }
        }
        return result;
    }
}
