// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.ui.api.QModelDocumentFrame;

/**
 * The frame side that the host's own plug-ins use.
 */
public interface QInternalModelDocumentFrame extends QModelDocumentFrame
{
    @Override
    QInternalModelDocument getModelDocument();
}
