// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Swing helpers of the host.
 */
public final class XSwingUtilities {

    private XSwingUtilities() {
    }

    /**
     * Runs the task later on the event dispatch thread, after the events already queued. The
     * component is the one the task works on; the task runs whether or not it is showing by then.
     */
    public static void invokeLater(Component component, Runnable task) {
        SwingUtilities.invokeLater(task);
    }
}
