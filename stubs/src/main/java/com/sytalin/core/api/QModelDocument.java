// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api;

import com.subx.document.core.api.XDocument;
import com.subx.general.core.api.change.XUndoManager;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.role.XRole;
import com.sytalin.core.api.browser.QViewNode;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

import java.util.List;

/**
 * A document holding one model, its roles and its matrix views.
 */
public interface QModelDocument extends XDocument, IPropertyObject.Mutable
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

    /**
     * The node that stands for the view in the document's browser tree.
     */
    QViewNode findDocumentViewNode(QProjectedView view);

    /**
     * The undo history of the operations performed on the document.
     */
    XUndoManager getUndoManager();

    /**
     * Marks the document as changed since it was last saved.
     */
    void forceDirty();

    interface Listener extends XDocument.Listener
    {
    }

    class ListenerAdapter extends XDocument.ListenerAdapter implements Listener
    {
    }
}
