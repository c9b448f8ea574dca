// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink;

import com.subx.general.data.core.api.ITwoDimensionalData;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;

/**
 * Base of the sinks: keeps the data last read from the link's source.
 */
public abstract class AbstractDataSink implements ITwoDimensionalDataSink
{
    protected ITwoDimensionalData data;

    @Override
    public void setData(ITwoDimensionalData data)
    {
        this.data = data;
    }
}
