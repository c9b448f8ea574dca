// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.subx.general.core.api.notification.IListener;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Matrix extends Node implements QInternalMatrix
{
    /**
     * Told when the items or the cells of the matrix were computed anew, as an update from a data
     * source does.
     */
    public interface ContentsListener extends IListener
    {
        void matrixContentsDidChange(QMatrix sender);
    }

    private final QModel model;
    private final List<QCategory> categories = new ArrayList<>();
    private final Map<List<QItem>, Object> cells = new HashMap<>();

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

    /**
     * Renames the matrix and tells the model's listeners.
     */
    public void setName(String name)
    {
        String oldName = getName();
        setNameInternal(name);
        if (model instanceof Model && !Objects.equals(oldName, name))
        {
            ((Model)model).fireMatrixNameChanged(this, oldName, name);
        }
    }

    @Override
    public synchronized List<QCategory> getCategories()
    {
        return Collections.unmodifiableList(new ArrayList<>(categories));
    }

    @Override
    public int getArity()
    {
        return getCategories().size();
    }

    @Override
    public void addCategory(QCategory category)
    {
        int axis;
        synchronized (this)
        {
            if (categories.contains(category))
            {
                return;
            }
            categories.add(category);
            ((Category)category).matrices.add(this);
            axis = categories.size() - 1;
        }
        for (StructureListener l : getNotifier().getListenerArray(StructureListener.class))
        {
            l.categoryDidAdd(this, category, axis);
        }
    }

    /**
     * Takes a category out of the matrix, with the cells that used it.
     */
    public void removeCategory(QCategory category)
    {
        int axis;
        synchronized (this)
        {
            axis = categories.indexOf(category);
            if (axis < 0)
            {
                return;
            }
            categories.remove(axis);
            ((Category)category).matrices.remove(this);
            cells.clear();
        }
        for (StructureListener l : getNotifier().getListenerArray(StructureListener.class))
        {
            l.categoryDidRemove(this, category, axis);
        }
    }

    /**
     * Empties the cells whose coordinates pass the test.
     */
    public synchronized void removeCellsIf(Predicate<List<QItem>> test)
    {
        cells.keySet().removeIf(test);
    }

    /**
     * Tells the contents listeners that items or cells were computed anew.
     */
    public void fireContentsDidChange()
    {
        for (ContentsListener l : getNotifier().getListenerArray(ContentsListener.class))
        {
            l.matrixContentsDidChange(this);
        }
    }

    @Override
    public synchronized Object getCellValue(List<QItem> coordinate)
    {
        return cells.get(coordinate);
    }

    @Override
    public synchronized void setCellValue(List<QItem> coordinate, Object value)
    {
        if (coordinate.size() != categories.size())
        {
            throw new IllegalArgumentException("A coordinate needs one item of each of the "
                + categories.size() + " categories, not " + coordinate.size());
        }
        if (value == null)
        {
            cells.remove(coordinate);
        }
        else
        {
            cells.put(List.copyOf(coordinate), value);
        }
    }
}
