// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A filter whose logic does not parse. It keeps the logic, the conditions it numbers and the
 * reason, so the user can mend it; it passes no row.
 */
public class InvalidQualifier extends XQualifierTerm
{
    private final String logic;
    private final List<XComparatorQualifierTerm> terms;
    private final String reason;

    public InvalidQualifier(String logic, List<? extends XComparatorQualifierTerm> terms, String reason)
    {
        this.logic = logic;
        this.terms = new ArrayList<>(terms);
        this.reason = reason;
    }

    public String getLogic()
    {
        return logic;
    }

    /**
     * @return the conditions, in the order the logic numbers them
     */
    public List<XComparatorQualifierTerm> getTerms()
    {
        return new ArrayList<>(terms);
    }

    /**
     * @return why the logic does not parse
     */
    public String getReason()
    {
        return reason;
    }

    @Override
    protected XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        List<XComparatorQualifierTerm> copied = new ArrayList<>();
        for (XComparatorQualifierTerm term : terms)
        {
            copied.add((XComparatorQualifierTerm)term.clone());
        }
        return new InvalidQualifier(logic, copied, reason);
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm other)
    {
        if (!(other instanceof InvalidQualifier))
        {
            return false;
        }
        InvalidQualifier invalid = (InvalidQualifier)other;
        if (!Objects.equals(invalid.logic, logic) || !Objects.equals(invalid.reason, reason)
            || invalid.terms.size() != terms.size())
        {
            return false;
        }
        for (int i = 0; i < terms.size(); i++)
        {
            if (!terms.get(i).isEquivalentTree(invalid.terms.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A condition that holds for no row.
     */
    @Override
    public String toSQL()
    {
        return "1 = 0";
    }
}
