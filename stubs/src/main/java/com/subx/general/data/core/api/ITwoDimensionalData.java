// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

/**
 * Rows of values read from a data source, walked with a cursor: rewind, then nextRecord until it
 * returns false, reading the current record's values with getColumn.
 */
public interface ITwoDimensionalData
{
    int getColumnCount();

    String getColumnName(int column);

    DataType getColumnType(int column);

    /**
     * Puts the cursor before the first record.
     */
    void rewind();

    /**
     * Moves the cursor to the next record.
     *
     * @return false when there is no further record
     */
    boolean nextRecord();

    /**
     * @return the value of the current record in the given column, null for a blank value
     */
    Object getColumn(int column);
}
