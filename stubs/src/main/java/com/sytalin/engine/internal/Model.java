// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Model extends Node implements QInternalModel
{
    private final List<QMatrix> matrices = new ArrayList<>();
    private Matrix dummyTable;
    private int calculationStops;
    /**
     * The document that holds the model; asked for as the model's QInternalModelDocument.
     */
    private QInternalModelDocument document;

    public Model(String name)
    {
        super(name);
    }

    public void setDocument(QInternalModelDocument document)
    {
        this.document = document;
    }

    /**
     * Besides what a node provides, the model hands on its document.
     */
    @Override
    public <T> T getInterface(Class<T> type)
    {
        T provided = super.getInterface(type);
        return provided == null && type.isInstance(document) ? type.cast(document) : provided;
    }

    @Override
    public synchronized List<QMatrix> getMatrices()
    {
        return Collections.unmodifiableList(new ArrayList<>(matrices));
    }

    /**
     * The stand-in model sets no limit on its matrices.
     */
    @Override
    public boolean canAddMatrix()
    {
        return true;
    }

    /**
     * The new matrix takes the name, or when a matrix of the model has it already, the name
     * followed by the first number from 2 on that makes it unused.
     */
    @Override
    public synchronized QMatrix createEmptyMatrix(String name)
    {
        String unique = name;
        for (int i = 2; isMatrixName(unique); i++)
        {
            unique = name + " " + i;
        }
        Matrix matrix = new Matrix(this, unique);
        matrices.add(matrix);
        return matrix;
    }

    private boolean isMatrixName(String name)
    {
        for (QMatrix matrix : matrices)
        {
            if (matrix.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a matrix out of the model and tells the listeners.
     */
    public void removeMatrix(QMatrix matrix)
    {
        synchronized (this)
        {
            if (!matrices.remove(matrix))
            {
                return;
            }
        }
        for (QModel.Listener l : getNotifier().getListenerArray(QModel.Listener.class))
        {
            l.matrixDidRemove(this, matrix);
        }
    }

    void fireMatrixNameChanged(QMatrix matrix, String oldName, String newName)
    {
        for (QModel.Listener l : getNotifier().getListenerArray(QModel.Listener.class))
        {
            l.matrixNameChanged(this, matrix, oldName, newName);
        }
    }

    @Override
    public synchronized void stopCalculation()
    {
        calculationStops++;
    }

    @Override
    public synchronized void startCalculation()
    {
        calculationStops = Math.max(0, calculationStops - 1);
    }

    /**
     * A matrix with no categories that belongs to the model but is not one of its matrices.
     */
    @Override
    public synchronized QInternalMatrix getDummyTable()
    {
        if (dummyTable == null)
        {
            dummyTable = new Matrix(this, "");
        }
        return dummyTable;
    }

    @Override
    public Object getEnvironment()
    {
        return this;
    }
}
