// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.view.spreadsheet;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;

import java.util.Collection;
import java.util.List;

/**
 * A selection of category nodes (items and groups) in a projection.
 */
public interface QInternalProjectionNodeRange extends QInternalProjectionRange
{
    /**
     * True when all selected nodes belong to one category.
     */
    boolean isSingleCategorySelection();

    /**
     * The categories that have selected nodes, in the order they were first selected.
     */
    Collection<QCategory> getCategoriesWithRanges();

    /**
     * The selected items of the category, with the items of selected groups.
     */
    List<QItem> getItemsForCategory(QCategory category);

    /**
     * The node the selection started at, or null when nothing is selected.
     */
    QNode getCategorySelectionStart();
}
