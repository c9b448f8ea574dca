// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import java.util.List;

/**
 * Terms joined by AND or by OR. QualifierBuilder reads the tree through this type when it writes
 * the logic text of a qualifier.
 */
public interface ILogicalQualifierTerm extends IQualifierTerm
{
    /**
     * @return true for AND, false for OR
     */
    boolean isConjunction();

    List<? extends IQualifierTerm> getTerms();
}
