// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

/**
 * One node of a qualifier: a condition on a field, or a combination of other terms. A row of a
 * data source passes the qualifier when its root term holds for it.
 */
public interface IQualifierTerm
{
}
