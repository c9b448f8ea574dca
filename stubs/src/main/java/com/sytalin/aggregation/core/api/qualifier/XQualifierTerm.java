// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QModel;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A node of the filter of an aggregation matrix: a condition on a field, conditions joined by AND
 * or OR, a group in parentheses, a WHERE clause written in SQL, or logic that does not parse.
 * Terms are equal only to themselves; {@link #isEquivalentTree} compares trees by content.
 */
public abstract class XQualifierTerm implements IQualifierTerm, Cloneable
{
    private QAggregationMatrix activeMatrix;
    private QModel activeModel;

    /**
     * @return a copy of the tree that shares no term with this one; a term that appears twice in
     *         the tree appears twice in the copy as one term
     */
    @Override
    public XQualifierTerm clone()
    {
        return copy(new IdentityHashMap<>());
    }

    /**
     * Copies the term, reusing the copy already made of a term met before.
     */
    protected final XQualifierTerm copy(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        XQualifierTerm copy = copies.get(this);
        if (copy == null)
        {
            copy = copyTerm(copies);
            copies.put(this, copy);
        }
        return copy;
    }

    /**
     * @return a new term like this one, its sub-terms copied through {@link #copy(Map)}
     */
    protected abstract XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies);

    /**
     * @return whether the other tree has the same structure, fields, comparators and values
     */
    public abstract boolean isEquivalentTree(XQualifierTerm other);

    /**
     * Binds the tree to the matrix whose filter it is, and to the model its formulas read.
     */
    public void activate(QModel model, QAggregationMatrix matrix)
    {
        this.activeModel = model;
        this.activeMatrix = matrix;
    }

    /**
     * Unbinds the tree from the matrix; a tree bound to another matrix stays bound.
     */
    public void deactivate(QAggregationMatrix matrix)
    {
        if (activeMatrix == matrix)
        {
            activeMatrix = null;
            activeModel = null;
        }
    }

    /**
     * @return the matrix the tree is bound to, or null
     */
    public QAggregationMatrix getActiveMatrix()
    {
        return activeMatrix;
    }

    public QModel getActiveModel()
    {
        return activeModel;
    }

    /**
     * @return the term as the condition of an SQL WHERE clause
     */
    public abstract String toSQL();

    @Override
    public String toString()
    {
        return toSQL();
    }
}
