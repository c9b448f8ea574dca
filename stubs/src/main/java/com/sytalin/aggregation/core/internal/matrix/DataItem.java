// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Item;

import java.util.Objects;

/**
 * The data item side of an item in a matrix; the field is held in the item's properties.
 */
public class DataItem implements QDataItem
{
    private final QItem item;
    private final QMatrix matrix;

    protected DataItem(QItem item, QMatrix matrix)
    {
        this.item = Objects.requireNonNull(item, "item");
        this.matrix = matrix;
    }

    /**
     * @return the item's data item side, or null when the item holds no summarized field
     */
    public static DataItem of(QItem item, QMatrix matrix)
    {
        return item != null && item.get(Properties.cDataItemStateProperty) != null ? new DataItem(item, matrix) : null;
    }

    @Override
    public QItem getItem()
    {
        return item;
    }

    @Override
    public SummarizedField getField()
    {
        return item.get(Properties.cDataItemStateProperty);
    }

    /**
     * Shows the label of the item's summarizer as its "Summarization Method" descriptor, such as
     * "Sum"; an item without a summarized field shows none.
     */
    static void showSummarizer(QItem item)
    {
        if (item instanceof Item)
        {
            SummarizedField field = item.get(Properties.cDataItemStateProperty);
            String label = null;
            if (field != null)
            {
                label = field.getField().getAvailableSummarizers().stream()
                    .filter(factory -> factory.created(field.getSummarizer()))
                    .map(ISummarizer.Factory::getLabel)
                    .findFirst()
                    .orElse(String.valueOf(field.getSummarizer()));
            }
            ((Item)item).setDescriptorValue(DataItemCategory.SUMMARIZATION_METHOD_DESCRIPTOR, label);
        }
    }

    @Override
    public void setField(SummarizedField field, boolean update)
    {
        item.set(Properties.cDataItemStateProperty, field);
        showSummarizer(item);
        if (update && matrix != null)
        {
            AggregationMatrix.of(matrix).setNeedsUpdate(true);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DataItem && ((DataItem)other).item == item && ((DataItem)other).matrix == matrix;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(item, matrix);
    }

    @Override
    public String toString()
    {
        return item.getName() + " = " + getField();
    }
}
