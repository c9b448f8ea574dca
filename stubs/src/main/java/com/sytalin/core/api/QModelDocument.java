// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api;

import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.role.XRole;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

import java.util.List;

/**
 * A document holding one model, its roles and its matrix views.
 */
public interface QModelDocument extends IPropertyObject.Mutable
{
    QModel getModel();

    List<XRole> getRoles();

    XRole getModelerRole();

    /**
     * The view that edits the given matrix; it is made on first request.
     */
    QModelingMatrixView getModelingMatrixViewFor(QMatrix matrix);

    /**
     * The other views that show the same matrix as the given view.
     */
    List<QModelingMatrixView> getViewsForModelingMatrix(QModelingMatrixView view);
}
