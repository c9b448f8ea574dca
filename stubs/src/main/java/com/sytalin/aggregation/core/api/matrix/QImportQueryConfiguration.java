// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;

/**
 * A saved import: the source it reads and how a matrix is made from it.
 */
public interface QImportQueryConfiguration
{
    IAggregatedDataSource getSource();

    String getLabel();
}
