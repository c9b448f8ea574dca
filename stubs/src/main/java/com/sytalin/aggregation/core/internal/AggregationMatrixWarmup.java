// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.core.api.QModelDocument;

import java.util.LinkedHashSet;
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

    /**
     * Leaves on the document the SQL sources of its model that have several root tables, if any.
     */
    public static void warmUp(QModelDocument document)
    {
        Set<SQLAggregatedDataSource> needingSplit = new LinkedHashSet<>();
        for (IAggregatedDataSource source : XAggregatedDataSourceManager.cFactory.getManager(document.getModel())
            .getDataSources())
        {
            if (source instanceof SQLAggregatedDataSource
                && ((SQLAggregatedDataSource)source).getTableNames().size() > 1)
            {
                needingSplit.add((SQLAggregatedDataSource)source);
            }
        }
        if (!needingSplit.isEmpty())
        {
            document.set(DATA_SOURCES_NEEDING_SPLIT, needingSplit);
        }
    }
}
