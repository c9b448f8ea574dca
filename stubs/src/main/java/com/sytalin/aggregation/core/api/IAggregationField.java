// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;

import java.util.List;

/**
 * A column of an aggregation table.
 */
public interface IAggregationField extends IField, IHasSource
{
    /**
     * Receives the values of a field once they are read.
     */
    interface ValuesCallback
    {
        /**
         * @param values the field's distinct values, or null when there are too many to list
         */
        void callBack(List<?> values);
    }

    @Override
    String getName();

    /**
     * @return the name shown for the field
     */
    String getLabel();

    /**
     * @return the label with the label of the field's table before it, such as "Orders.Amount"
     */
    default String getQualifiedLabel()
    {
        return getTable().getLabel() + "." + getLabel();
    }

    @Override
    DataType getType();

    boolean isPrimaryKey();

    IAggregationTable getTable();

    /**
     * @return the source of the field's table
     */
    @Override
    default IAggregatedDataSource getSource()
    {
        return getTable().getSource();
    }

    /**
     * @return the summarizer kind a new data item of this field gets, or null when the field is
     *         not summarized
     */
    ISummarizer.Factory<?> getDefaultSummarizer();

    /**
     * @return the summarizer kinds this field can be summarized with
     */
    List<ISummarizer.Factory<?>> getAvailableSummarizers();

    /**
     * @return the quantizer kind a category mapped to this field gets
     */
    IQuantizer.Factory<?> getDefaultQuantizer();

    /**
     * @return a summarizer that gives the one value the rows have in this field, for the
     *         descriptors of items picked by a primary key
     */
    ISummarizer createIdentitySummarizer();

    /**
     * Reads the field's distinct values and hands them to the callback, at once or later.
     */
    void getEnumerableValues(ValuesCallback callback);
}
