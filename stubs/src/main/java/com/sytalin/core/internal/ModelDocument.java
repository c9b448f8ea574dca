// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.internal;

import com.subx.general.core.api.role.XRole;
import com.subx.general.core.iapi.role.XInternalRole;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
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
public class ModelDocument extends Node implements QModelDocument
{
    private final Model model;
    private final List<XRole> roles = new ArrayList<>();
    private final XRole modelerRole = new XInternalRole("Modeler");
    private final Map<QMatrix, MatrixView> views = new LinkedHashMap<>();

    public ModelDocument()
    {
        this("Untitled");
    }

    public ModelDocument(String name)
    {
        super(name);
        model = new Model(name);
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
        return views.computeIfAbsent(matrix, MatrixView::new);
    }

    @Override
    public List<QModelingMatrixView> getViewsForModelingMatrix(QModelingMatrixView view)
    {
        // One view per matrix, so no other view shows it.
        return new ArrayList<>();
    }

    /**
     * A matrix view with the descriptors it hides.
     */
    static class MatrixView implements QModelingMatrixView, QInternalFullProjection
    {
        private final QMatrix matrix;
        private final Map<QCategory, Set<String>> hiddenDescriptors = new HashMap<>();

        MatrixView(QMatrix matrix)
        {
            this.matrix = matrix;
        }

        @Override
        public QInternalFullProjection getProjection()
        {
            return this;
        }

        @Override
        public QMatrix getMatrix()
        {
            return matrix;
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
    }
}
