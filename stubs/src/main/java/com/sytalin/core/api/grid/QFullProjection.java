// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.grid;

import com.sytalin.engine.api.QMatrix;

/**
 * How a view lays out the whole of one matrix.
 */
public interface QFullProjection
{
    QMatrix getMatrix();
}
