// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

/**
 * The quantized view of a category mapped to a table's row field: one item per row.
 */
public class AllRowsCategory extends QuantizedCategory implements QInternalAllRowsCategory
{
    protected AllRowsCategory(QCategory category)
    {
        super(category);
    }

    /**
     * The setting is the append option of the import options of the matrices holding the category.
     *
     * @return whether an update adds the new rows after the items already there
     */
    public boolean isAppendRows()
    {
        return category.getMatrices().stream()
            .anyMatch(matrix -> AggregationMatrix.of(matrix).getImportOptions().isAppendRows());
    }

    /**
     * Sets whether an update appends rows, in the import options of the matrices holding the
     * category.
     *
     * @param update whether the matrices holding the category update at once; a changed option
     *        marks them as needing an update, which is all that is done here
     */
    public void setAppendRows(boolean appendRows, boolean update)
    {
        for (QMatrix matrix : category.getMatrices())
        {
            AggregationMatrix.of(matrix).getImportOptions().setAppendRows(appendRows);
        }
    }
}
