// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.view.spreadsheet;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QCategory;

import java.util.List;

/**
 * How a view lays out its matrix: the axis of each category, the descriptors shown and whether the
 * category tiles are shown.
 */
public interface QInternalFullProjection extends QFullProjection
{
    /**
     * The axis ("row" or "column") a category prefers when a view lays it out.
     */
    XAnonymousProperty<String> categoryAxisHint =
        XAnonymousProperty.cFactory.get("category-axis-hint", String.class, false, false);

    void setItemDescriptorVisible(QCategory category, String descriptor, boolean visible);

    /**
     * Shows exactly the given descriptors of the category.
     */
    void setVisibleItemDescriptors(QCategory category, List<String> descriptors);

    /**
     * The descriptors of the category that the view shows, in the category's order.
     */
    List<String> getVisibleItemDescriptors(QCategory category);

    boolean isHideCategoryTiles();

    void setHideCategoryTiles(boolean hide);
}
