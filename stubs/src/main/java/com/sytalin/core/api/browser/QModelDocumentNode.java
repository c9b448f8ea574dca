// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.browser;

/**
 * A node of the tree in which a frame's model browser shows its document.
 */
public interface QModelDocumentNode
{
    String getName();
}
