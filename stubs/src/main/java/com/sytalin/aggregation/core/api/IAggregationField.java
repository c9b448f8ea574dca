// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.data.core.api.DataType;

import java.util.List;

/**
 * A column of an aggregation table.
 */
public interface IAggregationField
{
    String getName();

    /**
     * @return the name shown for the field
     */
    String getLabel();

    DataType getType();

    boolean isPrimaryKey();

    IAggregationTable getTable();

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
}
