// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * The field of a table that has one value per row, so that a category mapped to it gets one item
 * per row.
 */
public interface IAggregationRowField extends IAggregationField
{
}
