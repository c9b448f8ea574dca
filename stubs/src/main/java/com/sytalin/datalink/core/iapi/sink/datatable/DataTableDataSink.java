// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.datatable;

import com.sytalin.datalink.core.iapi.sink.AbstractDataSink;

import java.util.List;

/**
 * A sink that lays a table out with key categories and one data item per value column.
 */
public class DataTableDataSink extends AbstractDataSink
{
    private final List<ImportColumn> columns;
    private final boolean useDataItemCategory;
    private final boolean synchronizeKeys;

    /**
     * @param columns the table's columns as configured
     * @param useDataItemCategory whether the value columns go into a visible data item category
     * @param synchronizeKeys whether keys no longer in the table are removed on update
     */
    public DataTableDataSink(List<ImportColumn> columns, boolean useDataItemCategory, boolean synchronizeKeys)
    {
        this.columns = List.copyOf(columns);
        this.useDataItemCategory = useDataItemCategory;
        this.synchronizeKeys = synchronizeKeys;
    }

    public List<ImportColumn> getColumns()
    {
        return columns;
    }

    public boolean isUseDataItemCategory()
    {
        return useDataItemCategory;
    }

    public boolean isSynchronizeKeys()
    {
        return synchronizeKeys;
    }
}
