// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * A field as a query uses it: summarized into cells or quantized into items.
 */
public interface QueryField
{
    IAggregationField getField();
}
