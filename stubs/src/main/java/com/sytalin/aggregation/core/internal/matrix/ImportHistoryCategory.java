// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.engine.api.QCategory;

/**
 * The history view of a category, flagged by the source whose imports it keeps.
 */
public class ImportHistoryCategory extends CategoryFacet implements QImportHistoryCategory
{
    protected ImportHistoryCategory(QCategory category)
    {
        super(category);
    }

    public static boolean isHistoryCategory(QCategory category)
    {
        return category.get(Properties.HISTORY_DATA_SOURCE_PROPERTY) != null;
    }

    public static ImportHistoryCategory of(QCategory category)
    {
        return new ImportHistoryCategory(category);
    }
}
