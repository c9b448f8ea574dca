// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.role.XGrant;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

/**
 * The kinds of grant that guard data aggregation in a model. The aggregation grant covers the
 * model-wide query, update and data source grants.
 */
public final class AggregationGrants
{
    /** Everything about aggregation in the model. */
    public static final XGrant.Kind<QModel, XGrant.NullTarget> cAggregation =
        new XGrant.Kind<>("aggregation", null);

    /** Changing the import query of a matrix. */
    public static final XGrant.Kind<QModel, QMatrix> cQuery =
        new XGrant.Kind<>("aggregation-query", cAggregation);

    /** Updating a matrix from its data source. */
    public static final XGrant.Kind<QModel, QMatrix> cUpdate =
        new XGrant.Kind<>("aggregation-update", cAggregation);

    /** Using the model's data sources. */
    public static final XGrant.Kind<QModel, XGrant.NullTarget> cDataSources =
        new XGrant.Kind<>("aggregation-data-sources", cAggregation);

    private AggregationGrants()
    {
    }
}
