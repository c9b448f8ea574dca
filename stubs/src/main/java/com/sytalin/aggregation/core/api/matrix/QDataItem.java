// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataItem;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;

/**
 * An item of a data item category: its cells show a field summarized over their rows.
 */
public interface QDataItem
{
    /**
     * @return the item's data item side in the matrix, or null when the item shows no field
     */
    static QDataItem getDataItem(QItem item, QMatrix matrix)
    {
        return DataItem.of(item, matrix);
    }

    QItem getItem();

    SummarizedField getField();

    /**
     * @param update whether the matrix is marked to be updated for the change
     */
    void setField(SummarizedField field, boolean update);
}
