// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.document.ui.api;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;

/**
 * An application that opens documents in frames.
 */
public interface XDocumentApplicationUI extends INotifier
{
    interface Listener extends IListener
    {
        /**
         * Told once a document's frame has been made and shown.
         */
        void uiApplicationDocumentOpened(XDocumentApplicationUI sender, XDocumentFrame document);
    }

    class ListenerAdapter implements Listener
    {
        @Override
        public void uiApplicationDocumentOpened(XDocumentApplicationUI sender, XDocumentFrame document)
        {
        }
    }
}
