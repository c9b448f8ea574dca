// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dnd2;

import com.subx.general.ui.api.dnd.DropAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;

/**
 * Something that takes dropped data over a component. See {@link SubxDragSupport#setupDropTarget}.
 */
public interface IDropTarget {

    /**
     * A drag entered the component.
     *
     * @param location where the mouse is, in the component's coordinates
     * @param action what the user asks the drop to do
     * @return what a drop would do, or DropAction.NONE when the data is not taken here
     */
    DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action);

    /**
     * The drag left the component, or was dropped on it.
     */
    void dragExit(Component component);

    /**
     * The data was dropped on the component.
     *
     * @return true when the drop was done
     */
    boolean drop(Transferable transferable, Component component, Point location, DropAction action);
}
