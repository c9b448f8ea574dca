// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The host's message, confirmation and input dialogs. They are JOptionPane's, shown over the
 * window of the given component.
 */
public final class SOptionPane {

    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

    private SOptionPane() {
    }

    public static void showMessageDialog(Component parent, Object message) {
        JOptionPane.showMessageDialog(parent, message);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType,
            int messageType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    /**
     * @return the text typed or the choice made, or null when the dialog was cancelled
     */
    public static Object showInputDialog(Component parent, Object message, String title, int messageType, Icon icon,
            Object[] selectionValues, Object initialSelectionValue) {
        return JOptionPane.showInputDialog(parent, message, title, messageType, icon, selectionValues,
                initialSelectionValue);
    }
}
