// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.subx.general.data.core.api.qualifier.QualifierComparatorRegistry;

import java.util.Map;

/**
 * The comparators an aggregation filter offers, with the SQL each stands for.
 */
public final class AggregationQualifierComparators
{
    /** Takes any number of values. */
    private static final int ANY = -1;

    public static final QualifierComparator EQUALS = new QualifierComparator("equals", "=", 1);
    public static final QualifierComparator NOT_EQUALS = new QualifierComparator("not-equals", "<>", 1);
    public static final QualifierComparator LESS_THAN = new QualifierComparator("less-than", "<", 1);
    public static final QualifierComparator LESS_OR_EQUAL = new QualifierComparator("less-or-equal", "<=", 1);
    public static final QualifierComparator GREATER_THAN = new QualifierComparator("greater-than", ">", 1);
    public static final QualifierComparator GREATER_OR_EQUAL = new QualifierComparator("greater-or-equal", ">=", 1);
    public static final QualifierComparator BETWEEN = new QualifierComparator("between", "between", 2);
    public static final QualifierComparator NOT_BETWEEN = new QualifierComparator("not-between", "not between", 2);
    public static final QualifierComparator IN = new QualifierComparator("in", "is one of", ANY);
    public static final QualifierComparator NOT_IN = new QualifierComparator("not-in", "is not one of", ANY);
    public static final QualifierComparator LIKE = new QualifierComparator("like", "like", 1);
    public static final QualifierComparator NOT_LIKE = new QualifierComparator("not-like", "not like", 1);
    public static final QualifierComparator IS_NULL = new QualifierComparator("is-null", "is empty", 0);
    public static final QualifierComparator IS_NOT_NULL = new QualifierComparator("is-not-null", "is not empty", 0);

    private static final Map<QualifierComparator, String> SQL_OPERATORS = Map.ofEntries(
        Map.entry(EQUALS, "="), Map.entry(NOT_EQUALS, "<>"), Map.entry(LESS_THAN, "<"),
        Map.entry(LESS_OR_EQUAL, "<="), Map.entry(GREATER_THAN, ">"), Map.entry(GREATER_OR_EQUAL, ">="),
        Map.entry(BETWEEN, "BETWEEN"), Map.entry(NOT_BETWEEN, "NOT BETWEEN"), Map.entry(IN, "IN"),
        Map.entry(NOT_IN, "NOT IN"), Map.entry(LIKE, "LIKE"), Map.entry(NOT_LIKE, "NOT LIKE"),
        Map.entry(IS_NULL, "IS NULL"), Map.entry(IS_NOT_NULL, "IS NOT NULL"));

    private AggregationQualifierComparators()
    {
    }

    /**
     * @return a registry that offers the comparators that suit each type: ordering and ranges for
     *         numbers and dates, patterns for text, equality and emptiness for all
     */
    public static QualifierComparatorRegistry createRegistry()
    {
        QualifierComparatorRegistry registry = new QualifierComparatorRegistry();
        for (DataType type : DataType.values())
        {
            registry.register(type, EQUALS, NOT_EQUALS);
            if (type != DataType.Boolean)
            {
                registry.register(type, LESS_THAN, LESS_OR_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, BETWEEN,
                    NOT_BETWEEN, IN, NOT_IN);
            }
            if (type == DataType.String)
            {
                registry.register(type, LIKE, NOT_LIKE);
            }
            registry.register(type, IS_NULL, IS_NOT_NULL);
        }
        return registry;
    }

    /**
     * @return the SQL operator of the comparator, or null for one that is not of this set
     */
    public static String getSQLOperator(QualifierComparator comparator)
    {
        return SQL_OPERATORS.get(comparator);
    }

    /**
     * @return whether the comparator takes any number of values
     */
    public static boolean takesAnyNumberOfValues(QualifierComparator comparator)
    {
        return comparator.getArgumentCount() == ANY;
    }
}
