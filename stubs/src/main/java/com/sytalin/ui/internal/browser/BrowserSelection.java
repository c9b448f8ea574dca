// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.browser;

import com.subx.general.core.api.actionable.ICanCopyPaste;
import com.sytalin.core.api.browser.QModelDocumentNode;
import com.sytalin.ui.api.browser.QModelBrowserUISelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The nodes selected in a frame's model browser.
 */
public class BrowserSelection implements QModelBrowserUISelection, ICanCopyPaste
{
    private final List<QModelDocumentNode> nodes;

    public BrowserSelection(List<? extends QModelDocumentNode> nodes)
    {
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
    }

    @Override
    public List<QModelDocumentNode> getSelectedNodes()
    {
        return nodes;
    }
}
