// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.view;

import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;

/**
 * A view that shows one matrix of the model.
 */
public interface QModelingMatrixView
{
    QInternalFullProjection getProjection();
}
