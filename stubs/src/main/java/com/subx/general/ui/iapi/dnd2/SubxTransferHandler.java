// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dnd2;

import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The transfer handler of an {@link IDragSource}. Drags on the source start only when the source
 * says so through shouldInitiateDrag: a drag that Swing's own gesture handling asks for otherwise
 * is ignored.
 */
public class SubxTransferHandler extends TransferHandler {

    /** Set while SubxDragSupport starts a drag the source asked for. */
    private boolean dragApproved;

    /**
     * Starts a drag that the source asked for.
     */
    void startApprovedDrag(JComponent component, InputEvent event, int action) {
        dragApproved = true;
        try {
            exportAsDrag(component, event, action);
        } finally {
            dragApproved = false;
        }
    }

    @Override
    public void exportAsDrag(JComponent component, InputEvent event, int action) {
        if (dragApproved) {
            super.exportAsDrag(component, event, action);
        }
    }
}
