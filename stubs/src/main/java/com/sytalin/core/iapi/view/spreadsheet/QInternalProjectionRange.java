// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.view.spreadsheet;

import com.sytalin.core.api.grid.QFullProjection;

/**
 * A selected part of a projection.
 */
public interface QInternalProjectionRange
{
    QFullProjection getProjection();
}
