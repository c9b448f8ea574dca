// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.api;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;

/**
 * An older kind of import: a two-dimensional source whose data a sink lays out in a matrix.
 */
public interface QDataLink
{
    ITwoDimensionalDataSource getSource();

    ITwoDimensionalDataSink getSink();
}
