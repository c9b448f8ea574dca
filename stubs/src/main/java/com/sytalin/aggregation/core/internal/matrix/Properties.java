// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.engine.api.QCategory;

import java.text.Format;
import java.util.List;

/**
 * The properties that hold the aggregation state of matrices, categories, groups and items.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class Properties
{
    /**
     * The field whose values make a category's items.
     */
    public static final XAnonymousProperty<QuantizedField> cQuantizedCategoryStateProperty =
        key("aggregation-quantized-category", QuantizedField.class);

    /**
     * Marks a quantized category whose nodes users may not add, remove or group.
     */
    public static final XAnonymousProperty<Boolean> cQuantizedCategoryReadOnlyProperty =
        key("aggregation-quantized-category-read-only", Boolean.class);

    /**
     * The field value an item of a quantized category stands for.
     */
    public static final XAnonymousProperty<Object> cQuantizedItemValueProperty =
        key("aggregation-quantized-item-value", Object.class);

    /**
     * The grouping value a group of a quantized category stands for.
     */
    public static final XAnonymousProperty<Object> QUANTIZED_GROUP_VALUE_PROPERTY =
        key("aggregation-quantized-group-value", Object.class);

    /**
     * The fields a quantized category's items are grouped by, outermost first.
     */
    public static final XAnonymousProperty<List<QuantizedField>> CATEGORY_GROUPINGS_PROPERTY =
        (XAnonymousProperty)key("aggregation-category-groupings", List.class);

    /**
     * The field a group's value is read from.
     */
    public static final XAnonymousProperty<IAggregationField> GROUPING_FIELD_PROPERTY =
        key("aggregation-grouping-field", IAggregationField.class);

    /**
     * The fields summarized into the descriptors of a quantized category's items.
     */
    public static final XAnonymousProperty<List<SummarizedField>> ITEM_DESCRIPTOR_FIELDS_PROPERTY =
        (XAnonymousProperty)key("aggregation-item-descriptor-fields", List.class);

    /**
     * The summarized field a data item shows.
     */
    public static final XAnonymousProperty<SummarizedField> cDataItemStateProperty =
        key("aggregation-data-item", SummarizedField.class);

    /**
     * Marks a data item category.
     */
    public static final XAnonymousProperty<String> cDataItemCategoryStateProperty =
        key("aggregation-data-item-category", String.class);

    /**
     * The source a data item category's fields are read from.
     */
    public static final XAnonymousProperty<IAggregatedDataSource> ITEM_CATEGORY_DATA_SOURCE_PROPERTY =
        key("aggregation-item-category-data-source", IAggregatedDataSource.class);

    /**
     * The data item category of a matrix that shows a single data item without its category.
     */
    public static final XAnonymousProperty<QCategory> HIDDEN_ITEM_CATEGORY_PROPERTY =
        key("aggregation-hidden-item-category", QCategory.class);

    /**
     * Marks a history category, and holds the source whose imports it keeps.
     */
    public static final XAnonymousProperty<IAggregatedDataSource> HISTORY_DATA_SOURCE_PROPERTY =
        key("aggregation-history-data-source", IAggregatedDataSource.class);

    /**
     * Marks a node the user named differently from the value it stands for.
     */
    public static final XAnonymousProperty<Boolean> cNodeNameChanged =
        key("aggregation-node-name-changed", Boolean.class);

    /**
     * The format a data item's cells are shown in.
     */
    public static final XAnonymousProperty<Format> DATA_ITEM_FORMAT_PROPERTY =
        key("aggregation-data-item-format", Format.class);

    /**
     * Marks a matrix while its document is being saved.
     */
    public static final XAnonymousProperty<Boolean> IS_SAVING =
        XAnonymousProperty.cFactory.get("aggregation-is-saving", Boolean.class, false, false);

    private Properties()
    {
    }

    private static <V> XAnonymousProperty<V> key(String name, Class<V> type)
    {
        return XAnonymousProperty.cFactory.get(name, type, true, true);
    }
}
