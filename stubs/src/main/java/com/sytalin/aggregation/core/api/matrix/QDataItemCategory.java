// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;

import java.util.List;

/**
 * A category whose items are data items, each a summarized field.
 */
public interface QDataItemCategory extends QDataImportCategory
{
    Factory cFactory = DataItemCategory::create;

    /**
     * Makes data item categories.
     */
    interface Factory
    {
        /**
         * @return a new category, in no matrix yet, with one data item per field
         */
        QDataItemCategory create(List<SummarizedField> fields);
    }

    /**
     * @return the category's data items, in item order, as the matrix shows them
     */
    List<QDataItem> getDataItems(QAggregationMatrix matrix);

    /**
     * Adds one data item per field, starting at the index.
     *
     * @return the new data items
     */
    List<QDataItem> addDataItems(int index, List<SummarizedField> fields);
}
