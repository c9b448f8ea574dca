// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.property.XAnonymousProperty;

import java.util.List;
import java.util.Map;

/**
 * The properties an import leaves on the matrix, its categories and their nodes until it is
 * converted.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class ImportPropertyKeys
{
    /**
     * The column or value a node was imported from.
     */
    public static final XAnonymousProperty<String> cImportNameKey =
        key("datalink-import-name", String.class);

    /**
     * The summary asked for an item, an {@link ItemType} id.
     */
    public static final XAnonymousProperty<String> cImportItemTypeKey =
        key("datalink-import-item-type", String.class);

    /**
     * The index of the item unmapped data goes into; negative for the history category.
     */
    public static final XAnonymousProperty<Number> cDefaultUnmappedIndexKey =
        key("datalink-import-default-unmapped-index", Number.class);

    /**
     * The name of the sort order of a category.
     */
    public static final XAnonymousProperty<String> cImportCategoryOrderKey =
        key("datalink-import-category-order", String.class);

    public static final XAnonymousProperty<INumberFormat.Single> cCategoryNumberFormatKey =
        key("datalink-import-category-number-format", INumberFormat.Single.class);

    /**
     * The grouping levels of a category, outermost first.
     */
    public static final XAnonymousProperty<List<DataSinkGroupData>> cGroupByCategoryKey =
        (XAnonymousProperty)key("datalink-import-group-by", List.class);

    /**
     * Descriptor names of a category, by the column each is read from.
     */
    public static final XAnonymousProperty<Map<String, String>> cDescriptorNameMapKey =
        (XAnonymousProperty)key("datalink-import-descriptor-names", Map.class);

    /**
     * The numeric value of an imported item or group.
     */
    public static final XAnonymousProperty<Double> cItemNumberValueKey =
        key("datalink-import-number-value", Double.class);

    /**
     * The import names of a node's enclosing groups.
     */
    public static final XAnonymousProperty<List<String>> cImportParentNamesKey =
        (XAnonymousProperty)key("datalink-import-parent-names", List.class);

    /**
     * The columns an import skipped, kept on the matrix.
     */
    public static final XAnonymousProperty<List<String>> cSkipListKey =
        (XAnonymousProperty)key("datalink-import-skip-list", List.class);

    /**
     * Whether an update removes items no longer in the source, kept on the matrix.
     */
    public static final XAnonymousProperty<Boolean> cSynchronizeCategoriesKey =
        key("datalink-import-synchronize-categories", Boolean.class);

    private ImportPropertyKeys()
    {
    }

    private static <V> XAnonymousProperty<V> key(String name, Class<V> type)
    {
        return XAnonymousProperty.cFactory.get(name, type, true, false);
    }
}
