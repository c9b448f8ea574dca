// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.internal.RowReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Splits rows by their primary key, with the items named by the value of another field of the row
 * (the label column) instead of by the key. The labels are read by the primary key of the label
 * field's table, again whenever a key comes that none was read for.
 */
public class PrimaryKeySQLLabelQuantizer extends SQLIdentityQuantizer
{
    /**
     * A key as a quantized value: equal to its key, and to other labelled keys of the same key,
     * so that items holding the bare key are found by it; shown as its label.
     */
    private static final class LabelledKey
    {
        private final Object key;
        private final Object label;

        LabelledKey(Object key, Object label)
        {
            this.key = key;
            this.label = label;
        }

        @Override
        public boolean equals(Object other)
        {
            return key.equals(other instanceof LabelledKey ? ((LabelledKey)other).key : other);
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        /**
         * @return the label, or the key for a row with no label
         */
        @Override
        public String toString()
        {
            return String.valueOf(label == null ? key : label);
        }
    }

    private final IAggregationField labelField;
    private final Map<Object, Object> labels = new HashMap<>();

    public PrimaryKeySQLLabelQuantizer(IAggregationField labelField)
    {
        this.labelField = Objects.requireNonNull(labelField, "labelField");
    }

    public IAggregationField getLabelField()
    {
        return labelField;
    }

    /**
     * @return the distinct keys, each named by its label
     */
    @Override
    public synchronized List<Object> quantize(List<?> values)
    {
        List<Object> keys = super.quantize(values);
        if (!labels.keySet().containsAll(keys))
        {
            readLabels(keys);
        }
        List<Object> labelled = new ArrayList<>();
        for (Object key : keys)
        {
            labelled.add(new LabelledKey(key, labels.get(key)));
        }
        return labelled;
    }

    /**
     * Reads the label of each row by its primary key; a key of no row has no label.
     */
    private void readLabels(List<Object> keys)
    {
        labels.clear();
        keys.forEach(key -> labels.put(key, null));
        IAggregationField key = labelField.getTable().getAvailableFields().stream()
            .filter(IAggregationField::isPrimaryKey).findFirst().orElse(null);
        if (key != null)
        {
            for (Object[] row : ((RowReader)labelField.getSource()).readRows(List.of(key, labelField)))
            {
                labels.put(row[0], row[1]);
            }
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + ", labelled by " + labelField.getName();
    }
}
