// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.view;

import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;

/**
 * The view in which a matrix is edited.
 */
public interface QModelingMatrixView extends QMatrixView
{
    @Override
    QInternalFullProjection getProjection();
}
