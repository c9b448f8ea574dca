// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import com.subx.general.data.core.api.IField;

/**
 * A condition on one field: the field (the left-hand side) compared with a comparator to a value.
 */
public interface IQualifierFieldComparatorTerm<F extends IField> extends IQualifierTerm
{
    F getField();

    /**
     * @return the left-hand side; a field expression unless the term compares something else
     */
    IQualifierExpression getLHS();

    QualifierComparator getComparator();

    void setComparator(QualifierComparator comparator);

    /**
     * @return the value compared with; a collection for comparators that take several values
     */
    Object getValue();

    void setValue(Object value);

    /**
     * @return whether the term is complete enough to be evaluated
     */
    boolean isValid();
}
