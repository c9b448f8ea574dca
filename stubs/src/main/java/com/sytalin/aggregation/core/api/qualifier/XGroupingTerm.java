// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.qualifier.IGroupingQualifierTerm;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QModel;

import java.util.Map;
import java.util.Objects;

/**
 * A term in parentheses.
 */
public class XGroupingTerm extends XQualifierTerm implements IGroupingQualifierTerm
{
    private final XQualifierTerm groupedTerm;

    public XGroupingTerm(XQualifierTerm groupedTerm)
    {
        this.groupedTerm = Objects.requireNonNull(groupedTerm, "groupedTerm");
    }

    @Override
    public XQualifierTerm getGroupedTerm()
    {
        return groupedTerm;
    }

    @Override
    protected XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        return new XGroupingTerm(groupedTerm.copy(copies));
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm other)
    {
        return other instanceof XGroupingTerm && groupedTerm.isEquivalentTree(((XGroupingTerm)other).groupedTerm);
    }

    @Override
    public void activate(QModel model, QAggregationMatrix matrix)
    {
        super.activate(model, matrix);
        groupedTerm.activate(model, matrix);
    }

    @Override
    public void deactivate(QAggregationMatrix matrix)
    {
        super.deactivate(matrix);
        groupedTerm.deactivate(matrix);
    }

    @Override
    public String toSQL()
    {
        return "(" + groupedTerm.toSQL() + ")";
    }
}
