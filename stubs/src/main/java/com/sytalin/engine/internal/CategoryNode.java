// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.List;

/**
 * A node that lives in a category: item, group or the category itself.
 */
public abstract class CategoryNode extends Node implements QNode
{
    QParentNode parent;

    protected CategoryNode(String name)
    {
        super(name);
    }

    @Override
    public QParentNode getParent()
    {
        return parent;
    }

    @Override
    public QCategory getCategory()
    {
        return parent == null ? null : parent.getCategory();
    }

    /**
     * Renames the node after the permission managers allowed it.
     */
    @Override
    public void setName(String name)
    {
        checkPermission(QInternalMatrix.cCanSetNodeName, getSender(), this);
        setNameInternal(name);
    }

    protected QMatrix getSender()
    {
        QCategory category = getCategory();
        List<QMatrix> matrices = category == null ? List.of() : category.getMatrices();
        return matrices.isEmpty() ? null : matrices.get(0);
    }
}
