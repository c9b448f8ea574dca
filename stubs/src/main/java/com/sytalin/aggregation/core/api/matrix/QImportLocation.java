// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.sytalin.engine.api.QItem;

import java.util.List;

/**
 * Where a matrix puts imported data in the categories no field fills: one item of each such
 * category.
 */
public interface QImportLocation extends INotifier, Cloneable
{
    /**
     * Told when the location's label changes.
     */
    interface Listener extends IListener
    {
        void nameChanged(QImportLocation sender);
    }

    /**
     * Receives a range of characters of a label.
     */
    @FunctionalInterface
    interface RangeConsumer
    {
        /**
         * @param start the first character
         * @param end the character after the last
         */
        void accept(int start, int end);
    }

    /**
     * @return the names of the location's items joined by the delimiter
     */
    String getLabel(String delimiter);

    /**
     * @return a text that names each category and its item
     */
    String getTooltip();

    /**
     * @return whether every item of the location is still in its category
     */
    boolean isValid();

    /**
     * Hands the ranges of the names of items no longer in their category, in the label made with
     * the delimiter, to the consumer.
     */
    void getInvalidIndices(String delimiter, RangeConsumer consumer);

    /**
     * @return whether the other location picks the same items
     */
    boolean isSameAs(QImportLocation other);

    /**
     * @return the location's items, one per category
     */
    List<QItem> getCoordinate();

    /**
     * @return a location with the same items and no listeners
     */
    QImportLocation clone();
}
