// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.api;

import com.subx.general.data.core.api.ITwoDimensionalData;

/**
 * The receiving end of a data link: it takes the rows its link's source reads.
 */
public interface ITwoDimensionalDataSink
{
    void setData(ITwoDimensionalData data);
}
