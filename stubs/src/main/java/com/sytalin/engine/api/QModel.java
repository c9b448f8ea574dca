// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.property.IPropertyObject;

import java.util.List;

/**
 * The model: its matrices and its calculation state.
 */
public interface QModel extends IPropertyObject.Mutable
{
    List<QMatrix> getMatrices();

    void stopCalculation();

    void startCalculation();

    /**
     * The table that expressions outside any matrix are resolved against.
     */
    Object getDummyTable();

    /**
     * The environment that expressions are resolved in.
     */
    Object getEnvironment();

    <T> T getInterface(Class<T> type);
}
