// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.document.ui.api;

import com.subx.document.core.api.XDocument;
import com.subx.general.core.api.notification.INotifier;

import javax.swing.JFrame;

/**
 * The window that shows one document.
 */
public interface XDocumentFrame extends INotifier
{
    XDocument getDocument();

    JFrame getFrame();
}
