// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dialogs;

import com.subx.general.ui.api.widgets.DialogState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The host's dialog window. Its content is usually a {@link DialogContentPane}, whose OK and
 * Cancel actions close it and put the result into the dialog state. Closing the window is a
 * cancel. Build it with createDialog, set the content, pack, center and show it; a modal dialog's
 * setVisible(true) returns when it has been closed, and the state tells how.
 */
public class SubxDialog extends JDialog {

    private DialogState dialogState = new DialogState(null);

    protected SubxDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Container content = getContentPane();
                if (content instanceof DialogContentPane) {
                    ((DialogContentPane) content).performCancelAction();
                } else {
                    dispose();
                }
            }
        });
    }

    /**
     * @param parent a component in the window that owns the dialog, or null
     */
    public static SubxDialog createDialog(Component parent, String title, boolean modal) {
        Window owner = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        return new SubxDialog(owner, title, modal);
    }

    /**
     * Centers the dialog over its owner, or on the screen when it has none.
     */
    public static void centerToOwner(Window dialog) {
        dialog.setLocationRelativeTo(dialog.getOwner());
    }

    public void centerToOwner() {
        centerToOwner(this);
    }

    /**
     * Sets the content. A DialogContentPane that has no dialog yet is given this one.
     */
    @Override
    public void setContentPane(Container content) {
        super.setContentPane(content);
        if (content instanceof DialogContentPane && ((DialogContentPane) content).dialog == null) {
            ((DialogContentPane) content).setDialog(this);
        }
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    public void setDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
    }
}
