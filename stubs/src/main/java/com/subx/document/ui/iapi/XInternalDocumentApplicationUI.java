// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.document.ui.iapi;

import com.subx.document.ui.api.XDocumentApplicationUI;

/**
 * The application side that plug-ins of the host itself listen to.
 */
public interface XInternalDocumentApplicationUI extends XDocumentApplicationUI
{
    class ListenerAdapter extends XDocumentApplicationUI.ListenerAdapter
    {
    }
}
