// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.internal;

import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.api.QDataLinkManager;
import com.sytalin.datalink.core.iapi.DataLink;
import com.sytalin.engine.api.QMatrix;

/**
 * Reads the link a matrix holds under the data link configuration property.
 */
public class DataLinkManager implements QDataLinkManager
{
    @Override
    public QDataLink getLinkFor(QMatrix matrix)
    {
        return matrix.get(DataLink.cDataLinkConfigurationProperty);
    }

    @Override
    public boolean hasDataLink(QMatrix matrix)
    {
        return getLinkFor(matrix) != null;
    }
}
