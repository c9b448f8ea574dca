// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.engine.api.QCategory;

/**
 * The quantized view of a category mapped to a table's row field: one item per row.
 */
public class AllRowsCategory extends QuantizedCategory implements QInternalAllRowsCategory
{
    /**
     * Whether an update adds the new rows after the items already there instead of replacing them.
     */
    private static final XAnonymousProperty<Boolean> APPEND_ROWS_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-append-rows", Boolean.class, true, true);

    protected AllRowsCategory(QCategory category)
    {
        super(category);
    }

    /**
     * @return whether an update adds the new rows after the items already there
     */
    public boolean isAppendRows()
    {
        return Boolean.TRUE.equals(category.get(APPEND_ROWS_PROPERTY));
    }

    /**
     * Sets whether an update appends rows.
     *
     * @param update whether the matrices holding the category update at once; rows are not computed
     *        yet, so only the setting is kept
     */
    public void setAppendRows(boolean appendRows, boolean update)
    {
        category.set(APPEND_ROWS_PROPERTY, appendRows);
    }
}
