// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.grid;

import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRange;

/**
 * The selection in a matrix view.
 */
public interface QMatrixViewSelection
{
    /**
     * @return the selected part of the view's projection, or null when nothing is selected
     */
    QInternalProjectionRange getSelectedProjectionRange();
}
