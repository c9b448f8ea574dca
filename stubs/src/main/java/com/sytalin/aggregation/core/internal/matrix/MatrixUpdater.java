// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.internal.RowReader;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.dirtycells.core.internal.TrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Item;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.engine.internal.ParentNode;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Computes a matrix from the rows of its source that pass its filter: a category mapped to a
 * field gets an item per distinct value of the field (the row category an item per row); a data
 * item's cell at each combination of those items holds its summarizer over the rows of the
 * combination; an item descriptor of a category holds its summarizer over the rows of each item.
 * Categories the source fills no items of take the data at their item of the data location; a
 * history category gets a new item for each update, which takes its data. With the append option,
 * the rows of an update are added after those of earlier ones, which keep their items and cells.
 */
final class MatrixUpdater
{
    /**
     * A category whose items are the values of a field, and the items it has for the values.
     */
    private static final class Axis
    {
        final QCategory category;
        final int column;
        final IQuantizer quantizer;
        final Map<Object, QItem> items = new HashMap<>();

        Axis(QCategory category, int column, IQuantizer quantizer)
        {
            this.category = category;
            this.column = column;
            this.quantizer = quantizer;
        }

        /**
         * @return the item of the row's value, or null for a blank value
         */
        QItem itemOf(Object[] row)
        {
            List<Object> value = quantizer.quantize(Collections.singletonList(row[column]));
            return value.isEmpty() ? null : items.get(value.get(0));
        }
    }

    private final AggregationMatrix aggregationMatrix;
    private final QMatrix matrix;
    private final IAggregationTable table;
    private final List<IAggregationField> fields = new ArrayList<>();
    private final Map<IAggregationField, Integer> columns = new IdentityHashMap<>();
    private final boolean append;

    private MatrixUpdater(AggregationMatrix aggregationMatrix)
    {
        this.aggregationMatrix = aggregationMatrix;
        this.matrix = aggregationMatrix.getMatrix();
        this.table = aggregationMatrix.getDataSource().getTable();
        // Before its first update a matrix has no rows of earlier imports (a converted matrix's
        // items are numbered as the rows they stand for).
        this.append = aggregationMatrix.getRowCategory() != null && aggregationMatrix.getImportOptions().isAppendRows()
            && aggregationMatrix.getLastUpdated() != null;
    }

    /**
     * Reads the source's rows into the matrix.
     *
     * @throws AggregatorRuntimeException when the rows cannot be read, or the source lacks a field
     *         the matrix reads
     */
    static void update(AggregationMatrix aggregationMatrix)
    {
        new MatrixUpdater(aggregationMatrix).update();
    }

    private void update()
    {
        IAggregatedDataSource source = aggregationMatrix.getDataSource();
        if (!(source instanceof RowReader))
        {
            throw new AggregatorRuntimeException("The rows of " + source.getLabel() + " cannot be read.");
        }

        List<Axis> axes = new ArrayList<>();
        QCategory itemCategory = null;
        Map<QCategory, QItem> locations = new LinkedHashMap<>();
        List<QCategory> histories = new ArrayList<>();
        for (QCategory category : matrix.getCategories())
        {
            QuantizedCategory quantized = QuantizedCategory.isQuantizedCategory(category) ? QuantizedCategory.of(category) : null;
            QuantizedField field = quantized == null ? null : quantized.getQuantizedFieldIn(aggregationMatrix);
            QDataItemCategory items = category.getInterface(QDataItemCategory.class);
            if (field != null)
            {
                axes.add(new Axis(category, columnOf(field.getField()), field.getQuantizer()));
            }
            else if (items != null && items.isDataImportCategoryInMatrix(aggregationMatrix))
            {
                itemCategory = category;
            }
            else if (ImportHistoryCategory.isHistoryCategory(category) && category instanceof ParentNode)
            {
                histories.add(category);
            }
            else
            {
                locations.put(category, getLocation(category));
            }
        }
        List<QItem> dataItems = new ArrayList<>();
        QCategory dataItemSource = itemCategory != null ? itemCategory : matrix.get(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY);
        for (QItem item : dataItemSource == null ? List.<QItem>of() : dataItemSource.getItems())
        {
            SummarizedField field = item.get(Properties.cDataItemStateProperty);
            if (field != null)
            {
                columnOf(field.getField());
                dataItems.add(item);
                DataItem.showSummarizer(item);
            }
            // A hidden item category shows one data item, without a coordinate of its own.
            if (itemCategory == null && !dataItems.isEmpty())
            {
                break;
            }
        }
        for (Axis axis : axes)
        {
            for (SummarizedField field : getDescriptorFields(axis.category))
            {
                columnOf(field.getField());
            }
        }

        XQualifierTerm qualifier = aggregationMatrix.getQualifier();
        Predicate<Object[]> filter = RowFilter.of(qualifier, this::columnOf);
        List<Object[]> rows = selectRows(qualifier instanceof XSQLQualifierTerm ? readRows(source, (XSQLQualifierTerm)qualifier)
            : ((RowReader)source).readRows(fields), filter);
        for (QCategory history : histories)
        {
            // Each import is kept as an item of its own, named by its time.
            locations.put(history, ((ParentNode)history).addImportedItem(AggregationUtils.getDateTimeFormat().format(new Date())));
        }
        UpdateBehavior behavior = aggregationMatrix.getImportOptions().getUpdateBehavior();
        for (Axis axis : axes)
        {
            if (append && axis.category == aggregationMatrix.getRowCategory().getCategory())
            {
                numberRowsOn(axis, rows);
            }
            fillItems(axis, rows, append ? UpdateBehavior.KEEP_ALL : behavior);
            describeItems(axis, rows);
        }
        if (matrix instanceof QInternalMatrix && !locations.containsValue(null))
        {
            fillCells((QInternalMatrix)matrix, axes, itemCategory, dataItems, locations, rows);
        }
        if (matrix instanceof Matrix)
        {
            ((Matrix)matrix).fireContentsDidChange();
        }
    }

    /**
     * The rows that pass the matrix's filter (see {@link RowFilter}).
     */
    private static List<Object[]> selectRows(List<Object[]> rows, Predicate<Object[]> filter)
    {
        return rows.stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * @return the rows of an SQL source that its query gives with the filter's WHERE clause
     * @throws AggregatorRuntimeException when the source is not an SQL source
     */
    private List<Object[]> readRows(IAggregatedDataSource source, XSQLQualifierTerm qualifier)
    {
        if (!(source instanceof SQLAggregatedDataSource))
        {
            throw new AggregatorRuntimeException("The SQL filter of " + matrix.getName() + " needs an SQL data source.");
        }
        return ((SQLAggregatedDataSource)source).readRows(fields, qualifier.getSQL());
    }

    /**
     * @return the index in a row of the value of the source's field that stands for the field (of
     *         its name, in its table), added to the fields read when it is not among them yet
     * @throws AggregatorRuntimeException when the source has no such field
     */
    private int columnOf(IAggregationField field)
    {
        IAggregationField own = ((RowReader)aggregationMatrix.getDataSource()).findField(table, field);
        if (own == null)
        {
            throw new AggregatorRuntimeException("The data source " + aggregationMatrix.getDataSource().getLabel()
                + " has no field " + field.getLabel() + ".");
        }
        Integer column = columns.get(own);
        if (column == null)
        {
            column = fields.size();
            fields.add(own);
            columns.put(own, column);
        }
        return column;
    }

    private static List<SummarizedField> getDescriptorFields(QCategory category)
    {
        List<SummarizedField> fields = category.get(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY);
        return fields == null ? List.of() : fields;
    }

    /**
     * A data location that names no item of the category is given the first, which it names from
     * then on.
     *
     * @return the item of the data location in the category, else its first item; null when it has
     *         none
     */
    private QItem getLocation(QCategory category)
    {
        QItem item = null;
        ImportLocation location = aggregationMatrix.getImportOptions().getDataLocation() instanceof ImportLocation
            ? (ImportLocation)aggregationMatrix.getImportOptions().getDataLocation() : null;
        if (location != null)
        {
            item = location.getItemForCategory(category);
            if (item == null && category.getFirstItem() != null)
            {
                location.setItem(category.getFirstItem(), true);
            }
        }
        return item != null && category.getItems().contains(item) ? item : category.getFirstItem();
    }

    /**
     * Gives the category an item per distinct value, in the quantizer's order: the item that stands
     * for the value, else the item named like it, else a new one. With REMOVE_ITEMS, the items that
     * stand for no value of the rows go.
     */
    private static void fillItems(Axis axis, List<Object[]> rows, UpdateBehavior behavior)
    {
        List<Object> values = new ArrayList<>(rows.size());
        for (Object[] row : rows)
        {
            values.add(row[axis.column]);
        }
        Map<Object, QItem> byValue = new HashMap<>();
        Map<String, QItem> byName = new HashMap<>();
        for (QItem item : axis.category.getItems())
        {
            Object value = item.get(Properties.cQuantizedItemValueProperty);
            if (value != null)
            {
                byValue.putIfAbsent(value, item);
            }
            else
            {
                byName.putIfAbsent(item.getName(), item);
            }
        }
        for (Object value : axis.quantizer.quantize(values))
        {
            QItem item = byValue.get(value);
            if (item == null)
            {
                item = byName.remove(getItemName(value));
                if (item == null)
                {
                    item = ((ParentNode)axis.category).addImportedItem(getItemName(value));
                }
                item.set(Properties.cQuantizedItemValueProperty, value);
            }
            axis.items.put(value, item);
        }
        if (behavior == UpdateBehavior.REMOVE_ITEMS)
        {
            for (QItem item : axis.category.getItems())
            {
                QParentNode parent = item.getParent();
                if (!axis.items.containsValue(item) && parent instanceof ParentNode)
                {
                    ((ParentNode)parent).removeImported(item);
                }
            }
        }
    }

    /**
     * Numbers the rows on from the highest row number the category's items stand for, so that
     * they get items of their own after those of earlier imports.
     */
    private static void numberRowsOn(Axis axis, List<Object[]> rows)
    {
        int last = 0;
        for (QItem item : axis.category.getItems())
        {
            Object value = item.get(Properties.cQuantizedItemValueProperty);
            last = value instanceof Integer ? Math.max(last, (Integer)value) : last;
        }
        for (Object[] row : rows)
        {
            row[axis.column] = (Integer)row[axis.column] + last;
        }
    }

    /**
     * @return the name of the item of a value: numbers and dates as the fields show them
     */
    private static String getItemName(Object value)
    {
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
        {
            return AggregationUtils.getDoubleFormat().format(value);
        }
        if (value instanceof Timestamp)
        {
            return AggregationUtils.getDateTimeFormat().format(value);
        }
        if (value instanceof Date)
        {
            return AggregationUtils.getDateFormat().format(value);
        }
        return String.valueOf(value);
    }

    /**
     * Gives each item of the category the value of each of its descriptors: the descriptor's
     * summarizer over the rows of the item. Appending, items of earlier imports keep theirs.
     */
    private void describeItems(Axis axis, List<Object[]> rows)
    {
        List<SummarizedField> descriptors = getDescriptorFields(axis.category);
        if (descriptors.isEmpty())
        {
            return;
        }
        Map<QItem, List<Object[]>> rowsByItem = new HashMap<>();
        for (Object[] row : rows)
        {
            QItem item = axis.itemOf(row);
            if (item != null)
            {
                rowsByItem.computeIfAbsent(item, i -> new ArrayList<>()).add(row);
            }
        }
        for (QItem item : axis.category.getItems())
        {
            if (item instanceof Item && (!append || rowsByItem.containsKey(item)))
            {
                List<Object[]> itemRows = rowsByItem.getOrDefault(item, List.of());
                for (SummarizedField descriptor : descriptors)
                {
                    ((Item)item).setDescriptorValue(descriptor.getLabel(),
                        descriptor.getSummarizer().summarize(valuesOf(itemRows, columnOf(descriptor.getField()))));
                }
            }
        }
    }

    /**
     * Empties the cells the import fills (at a data item and the data location; appending, none)
     * and fills them again: for each combination of the mapped categories' items that has rows, and
     * each data item, the data item's summarizer over the rows, at the items of the data location
     * in the other categories. The values put in are handed to the matrix's tracked cells.
     */
    private void fillCells(QInternalMatrix target, List<Axis> axes, QCategory itemCategory, List<QItem> dataItems,
        Map<QCategory, QItem> locations, List<Object[]> rows)
    {
        List<QCategory> categories = target.getCategories();
        if (target instanceof Matrix)
        {
            // Cells of a coordinate of another length are left from before a category was added.
            ((Matrix)target).removeCellsIf(coordinate -> {
                if (coordinate.size() != categories.size())
                {
                    return true;
                }
                if (append)
                {
                    return false;
                }
                for (int i = 0; i < categories.size(); i++)
                {
                    QItem location = locations.get(categories.get(i));
                    if (location != null && coordinate.get(i) != location
                        || categories.get(i) == itemCategory && !dataItems.contains(coordinate.get(i)))
                    {
                        return false;
                    }
                }
                return true;
            });
        }
        TrackedCells tracked = TrackedCells.of(target);
        Map<List<QItem>, Object> imported = append ? new HashMap<>(tracked.getImportedValues()) : new HashMap<>();
        Map<List<QItem>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows)
        {
            List<QItem> key = new ArrayList<>(axes.size());
            for (Axis axis : axes)
            {
                QItem item = axis.itemOf(row);
                if (item == null)
                {
                    key = null;
                    break;
                }
                key.add(item);
            }
            if (key != null)
            {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<List<QItem>, List<Object[]>> group : groups.entrySet())
        {
            for (QItem dataItem : dataItems)
            {
                SummarizedField field = dataItem.get(Properties.cDataItemStateProperty);
                List<QItem> coordinate = new ArrayList<>(categories.size());
                for (QCategory category : categories)
                {
                    int axis = indexOf(axes, category);
                    coordinate.add(axis >= 0 ? group.getKey().get(axis)
                        : category == itemCategory ? dataItem : locations.get(category));
                }
                Object value = field.getSummarizer().summarize(valuesOf(group.getValue(), columnOf(field.getField())));
                target.setCellValue(coordinate, value);
                imported.put(coordinate, value);
            }
        }
        tracked.setImportedValues(imported);
    }

    private static int indexOf(List<Axis> axes, QCategory category)
    {
        for (int i = 0; i < axes.size(); i++)
        {
            if (axes.get(i).category == category)
            {
                return i;
            }
        }
        return -1;
    }

    private static List<Object> valuesOf(List<Object[]> rows, int column)
    {
        List<Object> values = new ArrayList<>(rows.size());
        for (Object[] row : rows)
        {
            values.add(row[column]);
        }
        return values;
    }
}
