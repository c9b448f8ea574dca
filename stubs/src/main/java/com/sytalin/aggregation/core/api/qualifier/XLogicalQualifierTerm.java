// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.qualifier.ILogicalQualifierTerm;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Terms joined by AND, or by OR.
 */
public class XLogicalQualifierTerm extends XQualifierTerm implements ILogicalQualifierTerm
{
    private final boolean conjunction;
    private final List<XQualifierTerm> terms;

    /**
     * @param conjunction true for AND, false for OR
     */
    public XLogicalQualifierTerm(boolean conjunction, List<? extends XQualifierTerm> terms)
    {
        this.conjunction = conjunction;
        this.terms = List.copyOf(terms);
    }

    @Override
    public boolean isConjunction()
    {
        return conjunction;
    }

    @Override
    public List<XQualifierTerm> getTerms()
    {
        return terms;
    }

    @Override
    protected XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        List<XQualifierTerm> copied = new ArrayList<>();
        for (XQualifierTerm term : terms)
        {
            copied.add(term.copy(copies));
        }
        return new XLogicalQualifierTerm(conjunction, copied);
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm other)
    {
        if (!(other instanceof XLogicalQualifierTerm))
        {
            return false;
        }
        XLogicalQualifierTerm logical = (XLogicalQualifierTerm)other;
        if (logical.conjunction != conjunction || logical.terms.size() != terms.size())
        {
            return false;
        }
        for (int i = 0; i < terms.size(); i++)
        {
            if (!terms.get(i).isEquivalentTree(logical.terms.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void activate(QModel model, QAggregationMatrix matrix)
    {
        super.activate(model, matrix);
        terms.forEach(term -> term.activate(model, matrix));
    }

    @Override
    public void deactivate(QAggregationMatrix matrix)
    {
        super.deactivate(matrix);
        terms.forEach(term -> term.deactivate(matrix));
    }

    @Override
    public String toSQL()
    {
        return terms.stream().map(XQualifierTerm::toSQL).collect(Collectors.joining(conjunction ? " AND " : " OR "));
    }
}
