// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.DataItemCategory;
import com.sytalin.aggregation.core.internal.matrix.ImportHistoryCategory;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.datalink.core.iapi.sink.datatable.PrimaryKeyCategory;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.dirtycells.core.internal.TrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

/**
 * Gives engine nodes their aggregation views, read from the nodes' own properties.
 */
public final class AggregationInterfaces
{
    private AggregationInterfaces()
    {
    }

    /**
     * A matrix's view is its one {@link AggregationMatrix}, or its tracked cells. A category's view is the first of its
     * quantized, data item, history and primary-key views that it has and that is of the type.
     *
     * @return the node's view of the type, or null when it has none
     */
    public static <T> T provide(Object node, Class<T> type)
    {
        if (node instanceof QMatrix)
        {
            if (type.isAssignableFrom(AggregationMatrix.class))
            {
                return type.cast(AggregationMatrix.of((QMatrix)node));
            }
            return type == IHasTrackedCells.class ? type.cast(TrackedCells.of((QMatrix)node)) : null;
        }
        if (node instanceof QCategory)
        {
            QCategory category = (QCategory)node;
            if (QuantizedCategory.isQuantizedCategory(category))
            {
                T facet = cast(QuantizedCategory.of(category), type);
                if (facet != null)
                {
                    return facet;
                }
            }
            if (DataItemCategory.isDataItemCategory(category))
            {
                T facet = cast(DataItemCategory.of(category), type);
                if (facet != null)
                {
                    return facet;
                }
            }
            if (ImportHistoryCategory.isHistoryCategory(category))
            {
                T facet = cast(ImportHistoryCategory.of(category), type);
                if (facet != null)
                {
                    return facet;
                }
            }
            if (PrimaryKeyCategory.isPrimaryKeyCategory(category))
            {
                return cast(new PrimaryKeyCategory(category), type);
            }
        }
        return null;
    }

    private static <T> T cast(Object facet, Class<T> type)
    {
        return type.isInstance(facet) ? type.cast(facet) : null;
    }
}
