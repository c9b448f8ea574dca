// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.property.IPropertyObject;

import java.util.List;

/**
 * A matrix of the model, spanned by its categories.
 */
public interface QMatrix extends IPropertyObject.Mutable, INotifier
{
    String getName();

    QModel getModel();

    List<QCategory> getCategories();

    void addCategory(QCategory category);

    /**
     * The number of categories that span the matrix, that is the length of a cell's coordinate.
     */
    int getArity();

    <T> T getInterface(Class<T> type);

    /**
     * Told when categories are added to or removed from the matrix.
     */
    interface StructureListener extends IListener
    {
        /**
         * @param axis the index of the category in the matrix
         */
        void categoryDidAdd(QMatrix sender, QCategory category, int axis);

        /**
         * @param axis the index the category had in the matrix
         */
        void categoryDidRemove(QMatrix sender, QCategory category, int axis);
    }

    class StructureListenerAdapter implements StructureListener
    {
        @Override
        public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
        {
        }

        @Override
        public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
        {
        }
    }
}
