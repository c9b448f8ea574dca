// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.engine.api.QModel;

/**
 * A saved import: the source it reads and how a matrix is made from it.
 */
public interface QImportQueryConfiguration extends IHasSource, Cloneable
{
    @Override
    IAggregatedDataSource getSource();

    /**
     * @return the query's name, the same as {@link #getName()}
     */
    String getLabel();

    String getName();

    /**
     * Renames the query.
     *
     * @return this query
     */
    QImportQueryConfiguration name(String name);

    /**
     * Points the query at another source.
     *
     * @return this query
     */
    QImportQueryConfiguration source(IAggregatedDataSource source);

    /**
     * @return a query of the same name, source and layout
     */
    QImportQueryConfiguration clone();

    /**
     * Makes a matrix in the model that imports as the query says.
     *
     * @return the new matrix's aggregation side
     */
    QAggregationMatrix realize(QModel model);
}
