// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.api.view;

import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.sytalin.ui.api.QModelDocumentFrame;

/**
 * A pane shown beside a frame's views. The frame makes the pane, asks {@link #canShow} and then
 * calls {@link #setup} once before showing it.
 */
public abstract class AbstractToolPane extends UpdatablePanel
{
    /**
     * Builds the pane's contents for the frame.
     */
    public abstract void setup(QModelDocumentFrame frame);

    /**
     * Whether the pane can be shown in the frame: here when the frame has a document.
     */
    public boolean canShow(QModelDocumentFrame frame)
    {
        return frame != null && frame.getModelDocument() != null;
    }
}
