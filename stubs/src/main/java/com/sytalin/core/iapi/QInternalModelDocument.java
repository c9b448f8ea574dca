// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi;

import com.sytalin.core.api.QModelDocument;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.List;

/**
 * The document side that the host's own plug-ins use.
 */
public interface QInternalModelDocument extends QModelDocument
{
    /**
     * Whether data may be imported into the document.
     */
    boolean canImportData();

    /**
     * The matrices that the current session may read.
     */
    List<QInternalMatrix> getAccessibleMatrices();
}
