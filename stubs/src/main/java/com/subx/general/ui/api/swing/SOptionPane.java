// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The host's message, confirmation and input dialogs. They are JOptionPane's, shown over the
 * window of the given component, that break long plain text into lines.
 */
public final class SOptionPane {

    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;

    private SOptionPane() {
    }

    /**
     * @return a pane that breaks plain text at spaces into lines of at most 80 characters, so that
     *         a long message does not make the dialog wider than the screen; html is kept whole
     */
    private static JOptionPane createPane(Object message, int messageType, int optionType, Icon icon) {
        return new JOptionPane(message, messageType, optionType, icon) {
            @Override
            public int getMaxCharactersPerLineCount() {
                return String.valueOf(getMessage()).startsWith("<html>") ? Integer.MAX_VALUE : 80;
            }
        };
    }

    /**
     * Shows the pane in a modal dialog until it is answered or closed.
     *
     * @return the pane's value: the option chosen, or null or UNINITIALIZED_VALUE when closed
     */
    private static Object show(Component parent, String title, JOptionPane pane) {
        JDialog dialog = pane.createDialog(parent, title);
        pane.selectInitialValue();
        dialog.setVisible(true);
        dialog.dispose();
        return pane.getValue();
    }

    public static void showMessageDialog(Component parent, Object message) {
        showMessageDialog(parent, message, UIManager.getString("OptionPane.messageDialogTitle"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        show(parent, title, createPane(message, messageType, JOptionPane.DEFAULT_OPTION, null));
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType,
            int messageType) {
        Object value = show(parent, title, createPane(message, messageType, optionType, null));
        return value instanceof Integer ? (Integer)value : JOptionPane.CLOSED_OPTION;
    }

    /**
     * @return the text typed or the choice made, or null when the dialog was cancelled
     */
    public static Object showInputDialog(Component parent, Object message, String title, int messageType, Icon icon,
            Object[] selectionValues, Object initialSelectionValue) {
        JOptionPane pane = createPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, icon);
        pane.setWantsInput(true);
        pane.setSelectionValues(selectionValues);
        pane.setInitialSelectionValue(initialSelectionValue);
        show(parent, title, pane);
        Object value = pane.getInputValue();
        return value == JOptionPane.UNINITIALIZED_VALUE ? null : value;
    }
}
