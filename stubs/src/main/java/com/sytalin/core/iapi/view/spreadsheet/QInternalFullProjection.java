// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.view.spreadsheet;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

/**
 * How a view lays out its matrix: the axis of each category and the descriptors shown.
 */
public interface QInternalFullProjection
{
    /**
     * The axis ("row" or "column") a category prefers when a view lays it out.
     */
    XAnonymousProperty<String> categoryAxisHint =
        XAnonymousProperty.cFactory.get("category-axis-hint", String.class, false, false);

    QMatrix getMatrix();

    void setItemDescriptorVisible(QCategory category, String descriptor, boolean visible);
}
