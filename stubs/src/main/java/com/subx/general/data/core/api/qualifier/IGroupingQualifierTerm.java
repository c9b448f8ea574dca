// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

/**
 * A term in parentheses.
 */
public interface IGroupingQualifierTerm extends IQualifierTerm
{
    IQualifierTerm getGroupedTerm();
}
