// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dnd2;

import java.awt.event.InputEvent;

import javax.swing.JComponent;

/**
 * A component that data can be dragged from. See {@link SubxDragSupport#setupDragSource}.
 */
public interface IDragSource {

    /**
     * @return the component the drag starts on
     */
    JComponent getDragSourceComponent();

    /**
     * Sees each mouse press, drag and release on the component, and says when a drag should
     * start.
     */
    boolean shouldInitiateDrag(InputEvent event);

    /**
     * @return the handler that makes the dragged data and is told when the drag is done
     */
    SubxTransferHandler createTransferHandler();
}
