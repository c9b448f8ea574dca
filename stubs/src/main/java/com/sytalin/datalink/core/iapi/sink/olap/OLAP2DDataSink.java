// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import com.sytalin.datalink.core.iapi.sink.AbstractDataSink;
import com.sytalin.engine.api.QCategory;

/**
 * A sink that summarizes a table into categories and data items, as a pivot table does.
 */
public class OLAP2DDataSink extends AbstractDataSink
{
    private final ColumnDefinition[] columns;
    private final QCategory itemCategory;
    private final boolean synchronizeCategories;
    private final boolean suppressItemCategory;
    private final boolean blankCategoryCellsAssumePrevious;

    /**
     * @param columns the table's columns as configured
     * @param itemCategory the category that holds the data items, or null
     * @param synchronizeCategories whether an update removes items no longer in the source
     * @param suppressItemCategory whether a single data item is shown without its category
     * @param blankCategoryCellsAssumePrevious whether a blank category cell repeats the one above
     */
    public OLAP2DDataSink(ColumnDefinition[] columns, QCategory itemCategory, boolean synchronizeCategories,
        boolean suppressItemCategory, boolean blankCategoryCellsAssumePrevious)
    {
        this.columns = columns.clone();
        this.itemCategory = itemCategory;
        this.synchronizeCategories = synchronizeCategories;
        this.suppressItemCategory = suppressItemCategory;
        this.blankCategoryCellsAssumePrevious = blankCategoryCellsAssumePrevious;
    }

    public ColumnDefinition[] getColumns()
    {
        return columns.clone();
    }

    public QCategory getItemCategory()
    {
        return itemCategory;
    }

    public boolean getSynchronizeCategories()
    {
        return synchronizeCategories;
    }

    public boolean isSuppressItemCategory()
    {
        return suppressItemCategory;
    }

    public boolean getBlankCategoryCellsAssumePrevious()
    {
        return blankCategoryCellsAssumePrevious;
    }
}
