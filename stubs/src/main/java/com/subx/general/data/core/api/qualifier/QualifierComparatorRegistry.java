// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The comparators offered for the fields of each data type, in the order they were registered.
 */
public class QualifierComparatorRegistry
{
    private final Map<DataType, List<QualifierComparator>> comparators = new EnumMap<>(DataType.class);

    /**
     * Offers the comparators for fields of the given type, after those registered before.
     */
    public synchronized void register(DataType type, QualifierComparator... offered)
    {
        List<QualifierComparator> list = comparators.computeIfAbsent(type, t -> new ArrayList<>());
        for (QualifierComparator comparator : offered)
        {
            if (!list.contains(comparator))
            {
                list.add(comparator);
            }
        }
    }

    /**
     * @return the comparators for the field's type; empty when none are registered for it
     */
    public synchronized List<QualifierComparator> getComparators(IField field)
    {
        List<QualifierComparator> list = field == null ? null : comparators.get(field.getType());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
