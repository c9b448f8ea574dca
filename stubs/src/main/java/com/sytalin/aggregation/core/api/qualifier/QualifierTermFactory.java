// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.qualifier.IGroupingQualifierTerm;
import com.subx.general.data.core.api.qualifier.ILogicalQualifierTerm;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTermFactory;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.subx.general.data.core.api.qualifier.QualifierComparatorRegistry;
import com.sytalin.aggregation.core.api.IAggregationField;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Makes the terms of aggregation filters.
 */
public class QualifierTermFactory implements IQualifierTermFactory<IAggregationField>
{
    private final QualifierComparatorRegistry registry = AggregationQualifierComparators.createRegistry();

    @Override
    public QualifierComparatorRegistry getComparatorRegistry()
    {
        return registry;
    }

    /**
     * @throws IllegalArgumentException when no comparator is offered for the field's type
     */
    @Override
    public IQualifierFieldComparatorTerm<IAggregationField> createFieldComparatorTerm(IAggregationField field)
    {
        List<QualifierComparator> comparators = registry.getComparators(field);
        if (comparators.isEmpty())
        {
            throw new IllegalArgumentException("No comparator for fields of type " + field.getType());
        }
        return new XComparatorQualifierTerm(field, comparators.get(0));
    }

    @Override
    public ILogicalQualifierTerm createLogicalTerm(boolean conjunction, List<IQualifierTerm> terms)
    {
        return new XLogicalQualifierTerm(conjunction,
            terms.stream().map(XQualifierTerm.class::cast).collect(Collectors.toList()));
    }

    @Override
    public IGroupingQualifierTerm createGroupingTerm(IQualifierTerm term)
    {
        return new XGroupingTerm((XQualifierTerm)term);
    }
}
