// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.api.grid.QFullProjection;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Optional;

/**
 * Helpers for matching categories and fields across sources.
 */
public final class AggregationUtils
{
    private AggregationUtils()
    {
    }

    /**
     * @return the format numbers of fields are shown in: grouping, up to four decimals
     */
    public static NumberFormat getDoubleFormat()
    {
        return new DecimalFormat("#,##0.####");
    }

    /**
     * @return the format dates of fields are shown in
     */
    public static DateFormat getDateFormat()
    {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    /**
     * @return the format dates with times of fields are shown in
     */
    public static DateFormat getDateTimeFormat()
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    /**
     * Gives the data item's item the format its field's summary is shown in: numbers and counts
     * as numbers, dates as dates; other values keep none.
     */
    public static void formatDataItem(QFullProjection projection, QDataItem item)
    {
        SummarizedField field = item.getField();
        if (field == null)
        {
            return;
        }
        Format format;
        switch (field.getField().getType())
        {
            case Integer:
            case Double:
                format = getDoubleFormat();
                break;
            case Date:
                format = getDateFormat();
                break;
            case DateTime:
                format = getDateTimeFormat();
                break;
            default:
                format = null;
                break;
        }
        item.getItem().set(Properties.DATA_ITEM_FORMAT_PROPERTY, format);
    }

    /**
     * A category can meet a field of another source when it is mapped to a field with values of its
     * own; a row field's values are row numbers, which mean nothing in another source.
     */
    public static boolean supportsRendezvousOfFields(QQuantizedCategory category)
    {
        QuantizedField field = category.getQuantizedField();
        return field != null && field.getField() != null && !(field.getField() instanceof IAggregationRowField);
    }

    /**
     * Maps a quantized field onto another field: the same quantizer over the other field, present
     * only when both fields hold values of one type.
     */
    public static Optional<QuantizedField> mapQuantizedField(QuantizedField quantizedField, IAggregationField field)
    {
        if (quantizedField == null || field == null || quantizedField.getField() == null
            || quantizedField.getField().getType() != field.getType())
        {
            return Optional.empty();
        }
        return Optional.of(new QuantizedField(field, quantizedField.getQuantizer()));
    }
}
