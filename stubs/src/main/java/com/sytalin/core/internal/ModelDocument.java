// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.internal;

import com.subx.general.core.api.change.XUndoManager;
import com.subx.general.core.api.role.XRole;
import com.subx.general.core.iapi.role.XInternalRole;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.browser.QViewNode;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Model;
import com.sytalin.engine.internal.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A new document: an empty model, the modeler role, and one view per matrix that asks for one.
 */
public class ModelDocument extends Node implements QInternalModelDocument
{
    private final Model model;
    private final List<XRole> roles = new ArrayList<>();
    private final XRole modelerRole = new XInternalRole("Modeler");
    private final Map<QMatrix, MatrixView> views = new LinkedHashMap<>();
    private final XUndoManager undoManager = new XUndoManager();
    private boolean importAllowed = true;
    private boolean dirty;

    public ModelDocument()
    {
        this("Untitled");
    }

    public ModelDocument(String name)
    {
        super(name);
        model = new Model(name);
        model.setDocument(this);
        roles.add(modelerRole);
    }

    @Override
    public QModel getModel()
    {
        return model;
    }

    @Override
    public List<XRole> getRoles()
    {
        return new ArrayList<>(roles);
    }

    @Override
    public XRole getModelerRole()
    {
        return modelerRole;
    }

    @Override
    public synchronized QModelingMatrixView getModelingMatrixViewFor(QMatrix matrix)
    {
        return views.computeIfAbsent(matrix, m -> new MatrixView(this, m));
    }

    @Override
    public List<QModelingMatrixView> getViewsForModelingMatrix(QModelingMatrixView view)
    {
        // One view per matrix, so no other view shows it.
        return new ArrayList<>();
    }

    /**
     * The node of a view is the view itself.
     */
    @Override
    public QViewNode findDocumentViewNode(QProjectedView view)
    {
        return view instanceof MatrixView && ((MatrixView)view).document == this ? (MatrixView)view : null;
    }

    @Override
    public XUndoManager getUndoManager()
    {
        return undoManager;
    }

    @Override
    public void forceDirty()
    {
        dirty = true;
    }

    /**
     * Whether the document has changed since it was last saved.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public boolean canImportData()
    {
        return importAllowed;
    }

    public void setImportAllowed(boolean importAllowed)
    {
        this.importAllowed = importAllowed;
    }

    /**
     * Every matrix of the model; the stand-in host has no read restrictions.
     */
    @Override
    public List<QInternalMatrix> getAccessibleMatrices()
    {
        List<QInternalMatrix> matrices = new ArrayList<>();
        for (QMatrix matrix : model.getMatrices())
        {
            matrices.add((QInternalMatrix)matrix);
        }
        return matrices;
    }

    /**
     * A matrix view with the descriptors it hides and the tile setting.
     */
    static class MatrixView implements QModelingMatrixView, QInternalFullProjection, QViewNode
    {
        private final ModelDocument document;
        private final QMatrix matrix;
        private final Map<QCategory, Set<String>> hiddenDescriptors = new HashMap<>();
        private boolean hideCategoryTiles;

        MatrixView(ModelDocument document, QMatrix matrix)
        {
            this.document = document;
            this.matrix = matrix;
        }

        @Override
        public QInternalFullProjection getProjection()
        {
            return this;
        }

        @Override
        public QModelDocument getModelDocument()
        {
            return document;
        }

        @Override
        public QMatrix getMatrix()
        {
            return matrix;
        }

        @Override
        public String getFullName()
        {
            return matrix.getName();
        }

        @Override
        public String getName()
        {
            return matrix.getName();
        }

        @Override
        public QProjectedView getView()
        {
            return this;
        }

        @Override
        public synchronized void setItemDescriptorVisible(QCategory category, String descriptor, boolean visible)
        {
            Set<String> hidden = hiddenDescriptors.computeIfAbsent(category, c -> new HashSet<>());
            if (visible)
            {
                hidden.remove(descriptor);
            }
            else
            {
                hidden.add(descriptor);
            }
        }

        @Override
        public synchronized void setVisibleItemDescriptors(QCategory category, List<String> descriptors)
        {
            Set<String> hidden = new HashSet<>(category.getDescriptors());
            hidden.removeAll(descriptors);
            hiddenDescriptors.put(category, hidden);
        }

        @Override
        public synchronized List<String> getVisibleItemDescriptors(QCategory category)
        {
            List<String> visible = new ArrayList<>(category.getDescriptors());
            visible.removeAll(hiddenDescriptors.getOrDefault(category, Set.of()));
            return visible;
        }

        @Override
        public synchronized boolean isHideCategoryTiles()
        {
            return hideCategoryTiles;
        }

        @Override
        public synchronized void setHideCategoryTiles(boolean hide)
        {
            hideCategoryTiles = hide;
        }

        @Override
        public String toString()
        {
            return getFullName();
        }
    }
}
