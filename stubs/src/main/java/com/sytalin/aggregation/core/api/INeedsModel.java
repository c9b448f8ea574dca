// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.sytalin.engine.api.QModel;

/**
 * A data source that resolves things (such as expressions in its SQL) against the model it is
 * used in.
 */
public interface INeedsModel
{
    void setModel(QModel model);
}
