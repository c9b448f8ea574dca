// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.engine.api.QCategory;

/**
 * A category that keeps one item per import, so earlier imports stay beside the latest.
 */
public interface QImportHistoryCategory
{
    QCategory getCategory();
}
