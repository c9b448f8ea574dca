// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.engine.api.QCategory;

/**
 * A category whose items an import makes: from a field's values or from the summarized fields.
 */
public interface QDataImportCategory
{
    QCategory getCategory();

    /**
     * @return whether the given matrix holds the category and imports it from its own source
     */
    boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix);

    /**
     * @return the source the category's fields are read from, or null
     */
    IAggregatedDataSource getDataSource();
}
