// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;

import java.util.Set;

/**
 * Readies the aggregation matrices of an opened document; stood in for by the key it leaves on the
 * document.
 */
public final class AggregationMatrixWarmup
{
    /**
     * The SQL sources of an opened document that have several root tables, to be split into one
     * source per root table.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final XAnonymousProperty<Set<SQLAggregatedDataSource>> DATA_SOURCES_NEEDING_SPLIT =
        (XAnonymousProperty)XAnonymousProperty.cFactory.get("aggregation-data-sources-needing-split", Set.class, false,
            false);

    private AggregationMatrixWarmup()
    {
    }
}
