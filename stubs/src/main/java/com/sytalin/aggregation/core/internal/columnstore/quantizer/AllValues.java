// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * The identity quantizer: every distinct value of the field is an item of its own.
 */
public class AllValues implements IQuantizer
{
    public static final IQuantizer.Factory<AllValues> cFactory = AllValues::new;

    private final Sort sort;
    /**
     * The format the items' values are shown in; null for the field's own.
     */
    private final INumberFormat.Single format;

    public AllValues()
    {
        this(Sort.None, null);
    }

    /**
     * @param sort the order of the items; None keeps the order the values first appear in
     */
    public AllValues(Sort sort, INumberFormat.Single format)
    {
        this.sort = sort == null ? Sort.None : sort;
        this.format = format;
    }

    public Sort getSort()
    {
        return sort;
    }

    /**
     * @return the format the items' values are shown in, or null for the field's own
     */
    public INumberFormat.Single getFormat()
    {
        return format;
    }

    @Override
    public DataType getType(IAggregationField field)
    {
        return field.getType();
    }

    /**
     * Blank values make no item.
     */
    @Override
    public List<Object> quantize(List<?> values)
    {
        List<Object> distinct = new ArrayList<>(new LinkedHashSet<Object>(values));
        distinct.removeIf(Objects::isNull);
        if (sort == Sort.Ascending)
        {
            distinct.sort(AllValues::compare);
        }
        else if (sort == Sort.Descending)
        {
            distinct.sort(((Comparator<Object>)AllValues::compare).reversed());
        }
        return distinct;
    }

    /**
     * Numbers compare by value, values of one comparable kind by their order, anything else by
     * its text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
        {
            return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b))
        {
            return ((Comparable)a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString()
    {
        return "all values" + (sort == Sort.None ? "" : ", " + sort) + (format == null ? "" : ", formatted");
    }
}
