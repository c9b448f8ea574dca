// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.document.core.api;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;

/**
 * A document that an application opens in a frame.
 */
public interface XDocument extends INotifier
{
    /**
     * Told around each save of the document.
     */
    interface Listener extends IListener
    {
        void documentWillSave(XDocument document);

        void documentDidSave(XDocument document);
    }

    class ListenerAdapter implements Listener
    {
        @Override
        public void documentWillSave(XDocument document)
        {
        }

        @Override
        public void documentDidSave(XDocument document)
        {
        }
    }
}
