// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.List;

/**
 * A source whose rows the engine reads when it updates a matrix.
 */
public interface RowReader
{
    /**
     * Reads the source's rows as they are now.
     *
     * @param fields fields of the source's table; a row field gives the number of the row, 1 for
     *        the first
     * @return a row per record, with the fields' values in the order given, blanks as null
     * @throws com.sytalin.aggregation.core.api.AggregatorRuntimeException when the rows cannot be
     *         read or a field is not in them
     */
    List<Object[]> readRows(List<? extends IAggregationField> fields);
}
