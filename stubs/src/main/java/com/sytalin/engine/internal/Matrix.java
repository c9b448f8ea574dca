// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Matrix extends Node implements QInternalMatrix
{
    private final QModel model;
    private final List<QCategory> categories = new ArrayList<>();

    public Matrix(QModel model, String name)
    {
        super(name);
        this.model = model;
    }

    @Override
    public QModel getModel()
    {
        return model;
    }

    @Override
    public List<QCategory> getCategories()
    {
        return Collections.unmodifiableList(new ArrayList<>(categories));
    }

    @Override
    public void addCategory(QCategory category)
    {
        if (!categories.contains(category))
        {
            categories.add(category);
            ((Category)category).matrices.add(this);
        }
    }
}
