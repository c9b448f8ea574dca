// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * Something that belongs to an aggregated data source: the source itself, its tables and fields,
 * and the matrices and queries that read it.
 */
public interface IHasSource
{
    IAggregatedDataSource getSource();
}
