// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a matrix's categories over the rows, the columns and the filter of a grid, and lists the
 * item combinations of the rows and the columns. A category whose axis hint is "row", "column" or
 * "filter" goes there; the others fill the rows, then the columns, then the filter. A filter category shows
 * one of its items at a time. An item category hidden by its matrix's import options is on no axis.
 */
public final class ProjectionAxes
{
    /**
     * More row or column combinations than this are left out of the grid.
     */
    public static final int MAX_COMBINATIONS = 100_000;

    private final QMatrix matrix;
    private final List<QCategory> rowCategories = new ArrayList<>();
    private final List<QCategory> columnCategories = new ArrayList<>();
    private final List<QCategory> filterCategories = new ArrayList<>();
    private final Map<QCategory, QItem> filterItems = new HashMap<>();
    private final List<List<QItem>> rows;
    private final List<List<QItem>> columns;

    /**
     * @param filterChoices the item chosen so far for each filter category; the first item is
     *        shown for a category with no (valid) choice
     */
    public ProjectionAxes(QMatrix matrix, Map<QCategory, QItem> filterChoices)
    {
        this.matrix = matrix;
        List<QCategory> open = new ArrayList<>();
        for (QCategory category : matrix == null ? List.<QCategory>of() : matrix.getCategories())
        {
            String hint = category.get(QInternalFullProjection.categoryAxisHint);
            if (isHidden(matrix, category))
            {
                filterItems.put(category, category.getFirstItem());
            }
            else if ("row".equals(hint))
            {
                rowCategories.add(category);
            }
            else if ("column".equals(hint))
            {
                columnCategories.add(category);
            }
            else if ("filter".equals(hint))
            {
                filterCategories.add(category);
            }
            else
            {
                open.add(category);
            }
        }
        for (QCategory category : open)
        {
            if (rowCategories.isEmpty())
            {
                rowCategories.add(category);
            }
            else if (columnCategories.isEmpty())
            {
                columnCategories.add(category);
            }
            else
            {
                filterCategories.add(category);
            }
        }
        for (QCategory category : filterCategories)
        {
            List<QItem> items = category.getItems();
            QItem chosen = filterChoices.get(category);
            filterItems.put(category, chosen != null && items.contains(chosen) ? chosen
                : items.isEmpty() ? null : items.get(0));
        }
        rows = combinations(rowCategories);
        columns = combinations(columnCategories);
    }

    /**
     * @return whether the category is an item category the matrix's import options hide: it is on
     *         no axis, and the cells are those of its one item
     */
    private static boolean isHidden(QMatrix matrix, QCategory category)
    {
        return category.getInterface(QDataItemCategory.class) != null
            && AggregationMatrix.of(matrix).isHiddenInViews(category);
    }

    private static List<List<QItem>> combinations(List<QCategory> categories)
    {
        List<List<QItem>> result = new ArrayList<>();
        result.add(List.of());
        for (QCategory category : categories)
        {
            List<QItem> items = category.getItems();
            List<List<QItem>> next = new ArrayList<>();
            for (List<QItem> prefix : result)
            {
                for (QItem item : items)
                {
                    if (next.size() >= MAX_COMBINATIONS)
                    {
                        break;
                    }
                    List<QItem> combination = new ArrayList<>(prefix);
                    combination.add(item);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    public QMatrix getMatrix()
    {
        return matrix;
    }

    public List<QCategory> getRowCategories()
    {
        return Collections.unmodifiableList(rowCategories);
    }

    public List<QCategory> getColumnCategories()
    {
        return Collections.unmodifiableList(columnCategories);
    }

    public List<QCategory> getFilterCategories()
    {
        return Collections.unmodifiableList(filterCategories);
    }

    /**
     * @return the item shown for the filter category, or null when it has no items
     */
    public QItem getFilterItem(QCategory category)
    {
        return filterItems.get(category);
    }

    /**
     * The item combinations of the row categories, one per grid row.
     */
    public List<List<QItem>> getRows()
    {
        return rows;
    }

    /**
     * The item combinations of the column categories, one per grid column.
     */
    public List<List<QItem>> getColumns()
    {
        return columns;
    }

    /**
     * The coordinate of a cell: one item of each category, in the matrix's order.
     *
     * @return the coordinate, or null when some category has no item to give
     */
    public List<QItem> getCoordinate(int row, int column)
    {
        if (matrix == null || row < 0 || row >= rows.size() || column < 0 || column >= columns.size())
        {
            return null;
        }
        List<QItem> rowItems = rows.get(row);
        List<QItem> columnItems = columns.get(column);
        List<QItem> coordinate = new ArrayList<>();
        for (QCategory category : matrix.getCategories())
        {
            int index;
            QItem item;
            if ((index = rowCategories.indexOf(category)) >= 0)
            {
                item = index < rowItems.size() ? rowItems.get(index) : null;
            }
            else if ((index = columnCategories.indexOf(category)) >= 0)
            {
                item = index < columnItems.size() ? columnItems.get(index) : null;
            }
            else
            {
                item = filterItems.get(category);
            }
            if (item == null)
            {
                return null;
            }
            coordinate.add(item);
        }
        return coordinate;
    }
}
