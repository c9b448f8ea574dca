// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.datatable;

/**
 * A column of the table a data table import reads.
 */
public interface QImportColumn
{
    /**
     * What an imported column becomes in the matrix.
     */
    enum Type
    {
        /** A key column: its values become the items of a primary-key category. */
        PrimaryKey,
        /** A value column: it becomes a data item. */
        DataItem
    }

    String getColumnName();

    Type getType();

    boolean isIncluded();
}
