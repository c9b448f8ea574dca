// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.matrix;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.datalink.core.iapi.sink.AbstractDataSink;

/**
 * A sink that lays a table out as a two-dimensional matrix: row categories down, one column category
 * across.
 */
public class Matrix2DDataSink extends AbstractDataSink
{
    /**
     * Where a category was placed by the import: "row" or "column".
     */
    public static final XAnonymousProperty<String> cImportCategoryLocationKey =
        XAnonymousProperty.cFactory.get("datalink-matrix2d-import-location", String.class, true, false);

    /**
     * The column or value a category or item was imported from.
     */
    public static final XAnonymousProperty<String> cImportNameKey =
        XAnonymousProperty.cFactory.get("datalink-matrix2d-import-name", String.class, true, false);

    /**
     * Marks an item that stands for rows with an empty value.
     */
    public static final XAnonymousProperty<Boolean> cEmptyRowKey =
        XAnonymousProperty.cFactory.get("datalink-matrix2d-empty-row", Boolean.class, true, false);

    private final boolean useFirstColumnNames;
    private final boolean appendDataOnUpdate;

    /**
     * @param useFirstColumnNames whether the row items are named by the values of the first column
     * @param appendDataOnUpdate whether an update adds rows instead of replacing them
     */
    public Matrix2DDataSink(boolean useFirstColumnNames, boolean appendDataOnUpdate)
    {
        this.useFirstColumnNames = useFirstColumnNames;
        this.appendDataOnUpdate = appendDataOnUpdate;
    }

    public boolean getUseFirstColumnNames()
    {
        return useFirstColumnNames;
    }

    public boolean isAppendDataOnUpdate()
    {
        return appendDataOnUpdate;
    }
}
