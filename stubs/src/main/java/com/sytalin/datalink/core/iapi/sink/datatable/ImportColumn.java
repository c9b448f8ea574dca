// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.datatable;

/**
 * One column of a data table import, as the import was configured.
 */
public class ImportColumn implements QImportColumn
{
    private final String columnName;
    private final Type type;
    private final boolean included;

    public ImportColumn(String columnName, Type type, boolean included)
    {
        this.columnName = columnName;
        this.type = type;
        this.included = included;
    }

    @Override
    public String getColumnName()
    {
        return columnName;
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public boolean isIncluded()
    {
        return included;
    }
}
