// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.grid.range;

import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QCategory;

/**
 * A category as one projection lays it out.
 */
public interface QProjectionCategory
{
    QCategory getCategory();

    QFullProjection getProjection();
}
