// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;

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

    /**
     * @param table the source's table
     * @return the source's field that stands for the field now, of its name and table, or null
     */
    default IAggregationField findField(IAggregationTable table, IAggregationField field)
    {
        return field instanceof IAggregationRowField ? table.getRowField() : table.getField(field.getName());
    }
}
