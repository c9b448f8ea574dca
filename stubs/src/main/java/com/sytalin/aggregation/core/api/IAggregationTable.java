// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.List;

/**
 * A table of an aggregated data source: its fields.
 */
public interface IAggregationTable extends IHasSource
{
    String getName();

    /**
     * @return the name shown for the table
     */
    String getLabel();

    /**
     * @return the field with one value per row; it is not among the available fields
     */
    IAggregationRowField getRowField();

    /**
     * @return the available field of that name, or null
     */
    IAggregationField getField(String name);

    /**
     * @return the fields read from the source, in the source's column order
     */
    List<IAggregationField> getAvailableFields();
}
