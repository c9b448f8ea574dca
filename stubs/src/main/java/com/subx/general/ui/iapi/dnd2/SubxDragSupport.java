// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dnd2;

import com.subx.general.ui.api.dnd.DropAction;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Joins drag sources and drop targets of the host to java.awt.dnd.
 */
public final class SubxDragSupport {

    /** The mouse listener installed on each drag source component. */
    private static final Map<JComponent, DragStarter> DRAG_STARTERS = new WeakHashMap<>();
    /** The drop target each component had before setupDropTarget, which teardown puts back. */
    private static final Map<Component, DropTarget> FORMER_DROP_TARGETS = new WeakHashMap<>();

    private SubxDragSupport() {
    }

    /**
     * A flavor for objects of the class, passed within this program by reference: a drop gets the
     * dragged object itself, which need not be serializable.
     */
    public static DataFlavor createDataFlavor(Class<?> representationClass, String humanPresentableName) {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + representationClass.getName() + "\"",
                    humanPresentableName, representationClass.getClassLoader());
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Makes the source's component start drags: every mouse press, drag and release is shown to
     * shouldInitiateDrag, and when it answers true a drag starts with the source's transfer
     * handler. Setting up a source twice keeps one setup.
     */
    public static void setupDragSource(IDragSource source) {
        JComponent component = source.getDragSourceComponent();
        if (DRAG_STARTERS.containsKey(component)) {
            return;
        }
        SubxTransferHandler handler = source.createTransferHandler();
        DragStarter starter = new DragStarter(source, handler, component.getTransferHandler());
        component.setTransferHandler(handler);
        component.addMouseListener(starter);
        component.addMouseMotionListener(starter);
        DRAG_STARTERS.put(component, starter);
    }

    /**
     * Undoes setupDragSource.
     */
    public static void teardownDragSource(IDragSource source) {
        JComponent component = source.getDragSourceComponent();
        DragStarter starter = DRAG_STARTERS.remove(component);
        if (starter != null) {
            component.removeMouseListener(starter);
            component.removeMouseMotionListener(starter);
            if (component.getTransferHandler() == starter.handler) {
                component.setTransferHandler(starter.formerHandler);
            }
        }
    }

    /**
     * Makes drags over the component go to the target. The component's former drop target, if
     * any, is put back by teardownDropTarget.
     */
    public static void setupDropTarget(Component component, IDropTarget target) {
        if (!FORMER_DROP_TARGETS.containsKey(component)) {
            FORMER_DROP_TARGETS.put(component, component.getDropTarget());
        }
        new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,
                new TargetListener(component, target), true);
    }

    /**
     * Undoes setupDropTarget.
     */
    public static void teardownDropTarget(Component component) {
        if (FORMER_DROP_TARGETS.containsKey(component)) {
            DropTarget former = FORMER_DROP_TARGETS.remove(component);
            component.setDropTarget(former);
        }
    }

    private static final class DragStarter extends MouseAdapter {
        private final IDragSource source;
        private final SubxTransferHandler handler;
        private final TransferHandler formerHandler;

        DragStarter(IDragSource source, SubxTransferHandler handler, TransferHandler formerHandler) {
            this.source = source;
            this.handler = handler;
            this.formerHandler = formerHandler;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            source.shouldInitiateDrag(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            source.shouldInitiateDrag(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (source.shouldInitiateDrag(e)) {
                JComponent component = source.getDragSourceComponent();
                int actions = handler.getSourceActions(component);
                int action = (actions & TransferHandler.MOVE) != 0 && (actions & TransferHandler.COPY) == 0
                        ? TransferHandler.MOVE
                        : TransferHandler.COPY;
                handler.startApprovedDrag(component, e, action);
            }
        }
    }

    /**
     * Passes drag events over a component to an IDropTarget.
     */
    private static final class TargetListener implements DropTargetListener {
        private final Component component;
        private final IDropTarget target;
        private DropAction accepted = DropAction.NONE;

        TargetListener(Component component, IDropTarget target) {
            this.component = component;
            this.target = target;
        }

        @Override
        public void dragEnter(DropTargetDragEvent e) {
            accepted = target.dragEnter(e.getTransferable(), component, e.getLocation(),
                    DropAction.fromDnDAction(e.getDropAction()));
            answer(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            answer(e);
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent e) {
            answer(e);
        }

        private void answer(DropTargetDragEvent e) {
            if (accepted == null || accepted == DropAction.NONE) {
                e.rejectDrag();
            } else {
                e.acceptDrag(accepted.getDnDAction());
            }
        }

        @Override
        public void dragExit(DropTargetEvent e) {
            accepted = DropAction.NONE;
            target.dragExit(component);
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            DropAction action = accepted;
            accepted = DropAction.NONE;
            try {
                if (action == null || action == DropAction.NONE) {
                    e.rejectDrop();
                    return;
                }
                e.acceptDrop(action.getDnDAction());
                boolean done = target.drop(e.getTransferable(), component, e.getLocation(), action);
                e.dropComplete(done);
            } finally {
                target.dragExit(component);
            }
        }
    }
}
