// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Model extends Node implements QInternalModel
{
    private final List<QMatrix> matrices = new ArrayList<>();
    private int calculationStops;

    public Model(String name)
    {
        super(name);
    }

    @Override
    public List<QMatrix> getMatrices()
    {
        return Collections.unmodifiableList(new ArrayList<>(matrices));
    }

    @Override
    public QMatrix createEmptyMatrix(String name)
    {
        Matrix matrix = new Matrix(this, name);
        matrices.add(matrix);
        return matrix;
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
     * The model itself stands for the table outside all matrices.
     */
    @Override
    public Object getDummyTable()
    {
        return this;
    }

    @Override
    public Object getEnvironment()
    {
        return this;
    }
}
