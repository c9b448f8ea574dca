// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import com.subx.general.data.core.api.IField;

import java.util.List;

/**
 * Makes the terms of qualifiers over fields of type F. QualifierBuilder uses it to turn logic
 * text into a tree of terms.
 */
public interface IQualifierTermFactory<F extends IField>
{
    /**
     * @return the comparators offered per field type
     */
    QualifierComparatorRegistry getComparatorRegistry();

    /**
     * @return a new condition on the field, with the first comparator offered for it
     */
    IQualifierFieldComparatorTerm<F> createFieldComparatorTerm(F field);

    /**
     * @param conjunction true to join the terms with AND, false for OR
     * @param terms two or more terms
     */
    ILogicalQualifierTerm createLogicalTerm(boolean conjunction, List<IQualifierTerm> terms);

    IGroupingQualifierTerm createGroupingTerm(IQualifierTerm term);
}
