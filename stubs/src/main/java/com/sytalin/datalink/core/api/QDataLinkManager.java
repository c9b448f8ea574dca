// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.api;

import com.sytalin.datalink.core.internal.DataLinkManager;
import com.sytalin.engine.api.QMatrix;

/**
 * Finds the data link a matrix was imported through.
 */
public interface QDataLinkManager
{
    QDataLinkManager cInstance = new DataLinkManager();

    /**
     * @return the matrix's link, or null when it has none
     */
    QDataLink getLinkFor(QMatrix matrix);

    boolean hasDataLink(QMatrix matrix);
}
