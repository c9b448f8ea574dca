// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A condition on one field. Its arguments are the field (argument 0, the left-hand side) and the
 * values the comparator compares it with (arguments 1 and on): one for "=", two for "between",
 * any number for "is one of", none for "is empty". A slot not filled yet holds null.
 */
public class XComparatorQualifierTerm extends XQualifierTerm implements IQualifierFieldComparatorTerm<IAggregationField>
{
    private final IAggregationField field;
    private QualifierComparator comparator;
    private final List<XQualifierExpression> arguments = new ArrayList<>();

    public XComparatorQualifierTerm(IAggregationField field, QualifierComparator comparator)
    {
        this.field = Objects.requireNonNull(field, "field");
        arguments.add(XQualifierExpression.Field.cFactory.create(field));
        setComparator(comparator);
    }

    @Override
    public IAggregationField getField()
    {
        return field;
    }

    @Override
    public XQualifierExpression getLHS()
    {
        return arguments.get(0);
    }

    @Override
    public QualifierComparator getComparator()
    {
        return comparator;
    }

    /**
     * The values kept are those the new comparator has slots for; new slots are empty.
     */
    @Override
    public void setComparator(QualifierComparator comparator)
    {
        this.comparator = Objects.requireNonNull(comparator, "comparator");
        int count = comparator.getArgumentCount();
        if (AggregationQualifierComparators.takesAnyNumberOfValues(comparator))
        {
            return;
        }
        while (arguments.size() > count + 1)
        {
            arguments.remove(arguments.size() - 1);
        }
        while (arguments.size() < count + 1)
        {
            arguments.add(null);
        }
    }

    /**
     * @return the field and the values, in slot order
     */
    public List<XQualifierExpression> getArguments()
    {
        return new ArrayList<>(arguments);
    }

    /**
     * @return the argument in the slot, or null when the slot is empty or missing
     */
    public XQualifierExpression getArgument(int index)
    {
        return index < arguments.size() ? arguments.get(index) : null;
    }

    /**
     * Fills a slot, adding empty slots up to it.
     */
    public void setArgument(int index, XQualifierExpression argument)
    {
        while (arguments.size() <= index)
        {
            arguments.add(null);
        }
        arguments.set(index, argument);
    }

    /**
     * Replaces every value compared with, keeping the field.
     */
    public void replaceRHS(List<XQualifierExpression> values)
    {
        while (arguments.size() > 1)
        {
            arguments.remove(arguments.size() - 1);
        }
        if (values != null)
        {
            arguments.addAll(values);
        }
    }

    /**
     * @return the value of the one slot, or the values of all slots as a list when the comparator
     *         takes more than one; a literal gives its value, a field or formula itself
     */
    @Override
    public Object getValue()
    {
        List<Object> values = arguments.subList(1, arguments.size()).stream()
            .map(XComparatorQualifierTerm::valueOf)
            .collect(Collectors.toList());
        if (comparator.getArgumentCount() == 1)
        {
            return values.isEmpty() ? null : values.get(0);
        }
        return values;
    }

    /**
     * A collection fills one slot per element; anything else fills the first slot. Values take
     * the field's type.
     */
    @Override
    public void setValue(Object value)
    {
        List<XQualifierExpression> values = new ArrayList<>();
        if (value instanceof Collection)
        {
            for (Object element : (Collection<?>)value)
            {
                values.add(XQualifierExpression.Value.cFactory.create(element, field.getType()));
            }
        }
        else
        {
            values.add(value == null ? null : XQualifierExpression.Value.cFactory.create(value, field.getType()));
        }
        replaceRHS(values);
    }

    /**
     * @return whether every slot the comparator needs is filled; "is one of" needs one value at
     *         least
     */
    @Override
    public boolean isValid()
    {
        if (arguments.get(0) == null)
        {
            return false;
        }
        if (AggregationQualifierComparators.takesAnyNumberOfValues(comparator))
        {
            return arguments.size() > 1 && arguments.stream().allMatch(Objects::nonNull);
        }
        for (int i = 1; i <= comparator.getArgumentCount(); i++)
        {
            if (getArgument(i) == null)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        XComparatorQualifierTerm copy = new XComparatorQualifierTerm(field, comparator);
        copy.arguments.clear();
        copy.arguments.addAll(arguments);
        return copy;
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm other)
    {
        if (!(other instanceof XComparatorQualifierTerm))
        {
            return false;
        }
        XComparatorQualifierTerm term = (XComparatorQualifierTerm)other;
        if (term.comparator != comparator || term.arguments.size() != arguments.size())
        {
            return false;
        }
        for (int i = 0; i < arguments.size(); i++)
        {
            XQualifierExpression mine = arguments.get(i);
            XQualifierExpression theirs = term.arguments.get(i);
            if (mine == null ? theirs != null : !mine.isEquivalent(theirs))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toSQL()
    {
        String operator = AggregationQualifierComparators.getSQLOperator(comparator);
        String lhs = getLHS().toSQL();
        List<String> values = arguments.subList(1, arguments.size()).stream()
            .map(argument -> argument == null ? "NULL" : argument.toSQL())
            .collect(Collectors.toList());
        if (comparator.getArgumentCount() == 0)
        {
            return lhs + " " + operator;
        }
        if (comparator.getArgumentCount() == 2)
        {
            return lhs + " " + operator + " " + values.get(0) + " AND " + values.get(1);
        }
        if (AggregationQualifierComparators.takesAnyNumberOfValues(comparator))
        {
            return lhs + " " + operator + " (" + String.join(", ", values) + ")";
        }
        return lhs + " " + operator + " " + (values.isEmpty() ? "NULL" : values.get(0));
    }

    private static Object valueOf(XQualifierExpression argument)
    {
        if (argument instanceof XQualifierExpression.Value)
        {
            return ((XQualifierExpression.Value)argument).getValue();
        }
        if (argument instanceof XQualifierExpression.Field)
        {
            return ((XQualifierExpression.Field)argument).getField();
        }
        return argument;
    }
}
