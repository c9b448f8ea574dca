// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.view;

import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QMatrix;

/**
 * A view of the document that lays out a matrix through a projection.
 */
public interface QProjectedView
{
    QFullProjection getProjection();

    QModelDocument getModelDocument();

    QMatrix getMatrix();

    /**
     * The name to show for the view: the name of its matrix.
     */
    String getFullName();
}
