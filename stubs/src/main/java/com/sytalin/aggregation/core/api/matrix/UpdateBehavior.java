// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

/**
 * What an update does with items whose values are no longer in the source.
 */
public enum UpdateBehavior
{
    /** They are removed. */
    REMOVE_ITEMS,
    /** They are kept. */
    KEEP_ALL
}
