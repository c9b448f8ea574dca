// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions that summarize a field's values, named as SQL names them.
 */
public enum AggregationFunction
{
    SUM,
    AVERAGE,
    COUNT,
    MIN,
    MAX,
    STD_DEV_SAMP,
    STD_DEV_POP,
    VAR_SAMP,
    VAR_POP;

    /**
     * Applies the function to values. As in SQL, blank (null) values are left out. The numeric
     * functions read numbers and numeric text and skip anything else; MIN and MAX compare values
     * of one kind and give the value itself.
     *
     * @return the result, or null when no value is left (COUNT then gives 0)
     */
    public Object apply(List<?> values)
    {
        switch (this)
        {
            case COUNT:
                return (int)values.stream().filter(v -> v != null).count();
            case MIN:
                return extreme(values, -1);
            case MAX:
                return extreme(values, 1);
            default:
                return numeric(toNumbers(values));
        }
    }

    private Double numeric(List<Double> numbers)
    {
        int n = numbers.size();
        if (n == 0)
        {
            return null;
        }
        double sum = 0;
        for (double d : numbers)
        {
            sum += d;
        }
        if (this == SUM)
        {
            return sum;
        }
        double mean = sum / n;
        if (this == AVERAGE)
        {
            return mean;
        }
        boolean sample = this == VAR_SAMP || this == STD_DEV_SAMP;
        // A sample variance needs two values; one value has no spread to estimate.
        if (sample && n < 2)
        {
            return null;
        }
        double squares = 0;
        for (double d : numbers)
        {
            squares += (d - mean) * (d - mean);
        }
        double variance = squares / (sample ? n - 1 : n);
        return this == VAR_SAMP || this == VAR_POP ? variance : Math.sqrt(variance);
    }

    private static List<Double> toNumbers(List<?> values)
    {
        List<Double> numbers = new ArrayList<>();
        for (Object value : values)
        {
            if (value instanceof Number)
            {
                numbers.add(((Number)value).doubleValue());
            }
            else if (value instanceof String)
            {
                try
                {
                    numbers.add(Double.parseDouble(((String)value).trim()));
                }
                catch (NumberFormatException e)
                {
                    // Text that is no number does not count.
                }
            }
        }
        return numbers;
    }

    /**
     * @param sign -1 for the least value, 1 for the greatest
     */
    private static Object extreme(List<?> values, int sign)
    {
        Object best = null;
        for (Object value : values)
        {
            if (value != null && (best == null || sign * compare(value, best) > 0))
            {
                best = value;
            }
        }
        return best;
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
}
