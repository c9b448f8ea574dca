// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.dnd;

import java.awt.dnd.DnDConstants;

/**
 * What a drop would do with the dragged data, in the terms of java.awt.dnd.
 */
public enum DropAction {
    NONE(DnDConstants.ACTION_NONE),
    COPY(DnDConstants.ACTION_COPY),
    MOVE(DnDConstants.ACTION_MOVE),
    LINK(DnDConstants.ACTION_LINK);

    private final int dndAction;

    DropAction(int dndAction) {
        this.dndAction = dndAction;
    }

    /**
     * @return the DnDConstants value of this action
     */
    public int getDnDAction() {
        return dndAction;
    }

    /**
     * The action for a DnDConstants value. When several bits are set, copy wins over move and
     * move over link.
     */
    public static DropAction fromDnDAction(int dndAction) {
        if ((dndAction & DnDConstants.ACTION_COPY) != 0) {
            return COPY;
        }
        if ((dndAction & DnDConstants.ACTION_MOVE) != 0) {
            return MOVE;
        }
        if ((dndAction & DnDConstants.ACTION_LINK) != 0) {
            return LINK;
        }
        return NONE;
    }
}
