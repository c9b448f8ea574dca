// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.datatable;

import com.subx.general.core.api.property.XAnonymousProperty;

import java.util.List;

/**
 * The properties a data table import leaves on categories and items.
 */
public final class DataTableKeys
{
    /**
     * Marks the outline category that holds one item per row.
     */
    public static final XAnonymousProperty<Boolean> cRowCategoryKey =
        XAnonymousProperty.cFactory.get("datalink-datatable-row-category", Boolean.class, true, false);

    /**
     * The key of the row an item was imported from, as text.
     */
    public static final XAnonymousProperty<String> cPrimaryKeyProperty =
        XAnonymousProperty.cFactory.get("datalink-datatable-primary-key", String.class, true, false);

    /**
     * The key columns of a primary-key category.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final XAnonymousProperty<List<String>> cPrimaryKeyColumnsKey =
        (XAnonymousProperty)XAnonymousProperty.cFactory.get("datalink-datatable-primary-key-columns", List.class, true,
            false);

    /**
     * The column that labels the keys of a primary-key category.
     */
    public static final XAnonymousProperty<String> cPrimaryLabelColumnKey =
        XAnonymousProperty.cFactory.get("datalink-datatable-primary-label-column", String.class, true, false);

    private DataTableKeys()
    {
    }
}
