// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.internal.qualifier.InvalidQualifier;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.api.QValueList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

/**
 * Reads a matrix's filter over the rows of its source. A condition compares the value of its field
 * in a row with literal values, with the values of other fields in the row, or with what a formula
 * of the model gives; AND, OR and parentheses combine conditions. As in SQL, a comparison with a
 * blank value holds for no row, and only "is empty" holds for a blank; a condition that lacks a
 * value, or a filter whose logic does not parse, holds for no row. A filter written in SQL is left
 * to the database.
 */
final class RowFilter
{
    private RowFilter()
    {
    }

    /**
     * @param columnOf gives the index in a row of a field's value; the fields of the filter are
     *        asked for here, before the rows are read
     * @return whether a row passes the filter; every row passes no filter
     */
    static Predicate<Object[]> of(XQualifierTerm term, ToIntFunction<IAggregationField> columnOf)
    {
        if (term == null || term instanceof XSQLQualifierTerm)
        {
            return row -> true;
        }
        if (term instanceof InvalidQualifier)
        {
            return row -> false;
        }
        if (term instanceof XGroupingTerm)
        {
            return of(((XGroupingTerm)term).getGroupedTerm(), columnOf);
        }
        if (term instanceof XLogicalQualifierTerm)
        {
            List<Predicate<Object[]>> parts = new ArrayList<>();
            for (XQualifierTerm child : ((XLogicalQualifierTerm)term).getTerms())
            {
                parts.add(of(child, columnOf));
            }
            return ((XLogicalQualifierTerm)term).isConjunction() ? row -> parts.stream().allMatch(p -> p.test(row))
                : row -> parts.stream().anyMatch(p -> p.test(row));
        }
        if (term instanceof XComparatorQualifierTerm)
        {
            return condition((XComparatorQualifierTerm)term, columnOf);
        }
        throw new AggregatorRuntimeException("The filter " + term + " cannot be read over rows.");
    }

    private static Predicate<Object[]> condition(XComparatorQualifierTerm term, ToIntFunction<IAggregationField> columnOf)
    {
        if (!term.isValid())
        {
            return row -> false;
        }
        QualifierComparator comparator = term.getComparator();
        int column = columnOf.applyAsInt(term.getField());
        List<Function<Object[], List<Object>>> arguments = new ArrayList<>();
        for (XQualifierExpression argument : term.getArguments().subList(1, term.getArguments().size()))
        {
            arguments.add(valuesOf(argument, columnOf));
        }
        return row -> {
            List<Object> values = new ArrayList<>();
            arguments.forEach(argument -> values.addAll(argument.apply(row)));
            return test(comparator, row[column], values);
        };
    }

    /**
     * @return the values an argument gives for a row: a literal its value, a field its value in the
     *         row, a formula its result (a list of values when it is read as a list)
     */
    private static Function<Object[], List<Object>> valuesOf(XQualifierExpression argument,
        ToIntFunction<IAggregationField> columnOf)
    {
        if (argument instanceof XQualifierExpression.Value)
        {
            List<Object> value = new ArrayList<>();
            value.add(((XQualifierExpression.Value)argument).getValue());
            return row -> value;
        }
        if (argument instanceof XQualifierExpression.Field)
        {
            int column = columnOf.applyAsInt(((XQualifierExpression.Field)argument).getField());
            return row -> {
                List<Object> value = new ArrayList<>();
                value.add(row[column]);
                return value;
            };
        }
        if (argument instanceof XQualifierExpression.QFormulaExpression)
        {
            XQualifierExpression.QFormulaExpression formula = (XQualifierExpression.QFormulaExpression)argument;
            QExpression expression = formula.getExpression();
            XCoordinate coordinate = XCoordinate.cFactory
                .createMutable(expression.getMatrix() == null ? 0 : expression.getMatrix().getArity());
            List<Object> values = new ArrayList<>();
            if (formula.isDesiresList())
            {
                QValueList list = expression.evaluateValues(coordinate);
                for (int i = 0; i < list.size(); i++)
                {
                    values.add(valueOf(list.get(i)));
                }
            }
            else
            {
                values.add(valueOf(expression.evaluate(coordinate)));
            }
            return row -> values;
        }
        throw new AggregatorRuntimeException("The filter value " + argument + " cannot be read over rows.");
    }

    private static Object valueOf(QValue value)
    {
        return value == null || value.isEmpty() ? null : value.getValue();
    }

    private static boolean test(QualifierComparator comparator, Object value, List<Object> values)
    {
        if (comparator == AggregationQualifierComparators.IS_NULL)
        {
            return value == null;
        }
        if (comparator == AggregationQualifierComparators.IS_NOT_NULL)
        {
            return value != null;
        }
        if (value == null)
        {
            return false;
        }
        if (comparator == AggregationQualifierComparators.IN)
        {
            return values.stream().anyMatch(v -> v != null && compare(value, v) == 0);
        }
        if (values.contains(null))
        {
            return false;
        }
        if (comparator == AggregationQualifierComparators.NOT_IN)
        {
            return values.stream().noneMatch(v -> compare(value, v) == 0);
        }
        if (comparator == AggregationQualifierComparators.BETWEEN || comparator == AggregationQualifierComparators.NOT_BETWEEN)
        {
            boolean between = compare(value, values.get(0)) >= 0 && compare(value, values.get(1)) <= 0;
            return between == (comparator == AggregationQualifierComparators.BETWEEN);
        }
        if (comparator == AggregationQualifierComparators.LIKE || comparator == AggregationQualifierComparators.NOT_LIKE)
        {
            boolean like = toPattern(values.get(0).toString()).matcher(value.toString()).matches();
            return like == (comparator == AggregationQualifierComparators.LIKE);
        }
        int order = compare(value, values.get(0));
        if (comparator == AggregationQualifierComparators.EQUALS)
        {
            return order == 0;
        }
        if (comparator == AggregationQualifierComparators.NOT_EQUALS)
        {
            return order != 0;
        }
        if (comparator == AggregationQualifierComparators.LESS_THAN)
        {
            return order < 0;
        }
        if (comparator == AggregationQualifierComparators.LESS_OR_EQUAL)
        {
            return order <= 0;
        }
        if (comparator == AggregationQualifierComparators.GREATER_THAN)
        {
            return order > 0;
        }
        if (comparator == AggregationQualifierComparators.GREATER_OR_EQUAL)
        {
            return order >= 0;
        }
        throw new AggregatorRuntimeException("The comparator " + comparator.getId() + " cannot be read over rows.");
    }

    /**
     * Numbers are compared by value (text with a number, as a formula gives it, too), dates by
     * time, anything else by its text.
     */
    private static int compare(Object a, Object b)
    {
        if (a instanceof Number || b instanceof Number)
        {
            Double x = toNumber(a);
            Double y = toNumber(b);
            if (x != null && y != null)
            {
                return Double.compare(x, y);
            }
        }
        if (a instanceof Date && b instanceof Date)
        {
            return Long.compare(((Date)a).getTime(), ((Date)b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number)value).doubleValue();
        }
        try
        {
            return Double.valueOf(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * @return the pattern of an SQL LIKE: "%" any text, "_" any one character
     */
    private static Pattern toPattern(String like)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray())
        {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
