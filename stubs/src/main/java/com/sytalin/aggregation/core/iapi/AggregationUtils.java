// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;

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
