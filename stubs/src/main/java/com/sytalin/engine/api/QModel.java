// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.property.IPropertyObject;

import java.util.List;

/**
 * The model: its matrices and its calculation state.
 */
public interface QModel extends IPropertyObject.Mutable, INotifier
{
    List<QMatrix> getMatrices();

    boolean canAddMatrix();

    void stopCalculation();

    void startCalculation();

    /**
     * The hidden table that expressions outside any matrix are resolved against.
     */
    QMatrix getDummyTable();

    /**
     * The environment that expressions are resolved in.
     */
    Object getEnvironment();

    <T> T getInterface(Class<T> type);

    /**
     * Told when the model's matrices change.
     */
    interface Listener extends IListener
    {
        void matrixDidRemove(QModel sender, QMatrix matrix);

        void matrixNameChanged(QModel sender, QMatrix matrix, String oldName, String newName);
    }

    class ListenerAdapter implements Listener
    {
        @Override
        public void matrixDidRemove(QModel sender, QMatrix matrix)
        {
        }

        @Override
        public void matrixNameChanged(QModel sender, QMatrix matrix, String oldName, String newName)
        {
        }
    }
}
