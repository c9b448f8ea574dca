// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * The host's file chooser: a JFileChooser that is shown as an open or a save dialog.
 */
public class XFileChooser extends JFileChooser {

    /**
     * Shows the chooser as a modal dialog over the component's window.
     *
     * @param dialogType JFileChooser.OPEN_DIALOG (0) or JFileChooser.SAVE_DIALOG (1)
     * @return JFileChooser.APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION
     */
    public int showFileChooser(Component parent, int dialogType) {
        setDialogType(dialogType);
        return dialogType == SAVE_DIALOG ? showSaveDialog(parent) : showOpenDialog(parent);
    }
}
