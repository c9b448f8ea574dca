// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;

/**
 * A category mapped to the row field of a table: one item per row of the source.
 */
public interface QInternalAllRowsCategory extends QQuantizedCategory
{
}
