// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dialogs;

import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The host's dialog window. Its content is usually a {@link DialogContentPane}, whose OK and
 * Cancel actions close it and put the result into the dialog state. Closing the window is a
 * cancel. Build it with createDialog, set the content, pack, center and show it; a modal dialog's
 * setVisible(true) returns when it has been closed, and the state tells how.
 * <p>
 * While it is shown, an updatable content pane is updated after each click and key stroke in the
 * dialog, so its buttons follow what the user changed (a tree selection, typed text).
 */
public class SubxDialog extends JDialog {

    private DialogState dialogState = new DialogState(null);

    /**
     * Updates the content a moment after the last click or key stroke, once what the input set
     * off (a click follows its release, handlers pass work on to the event thread) has run.
     */
    private final Timer inputUpdateTimer = new Timer(150, e -> {
        if (getContentPane() instanceof UpdatablePanel) {
            ((UpdatablePanel) getContentPane()).update();
        }
    });

    private final AWTEventListener inputListener = event -> {
        int id = event.getID();
        if ((id == MouseEvent.MOUSE_RELEASED || id == KeyEvent.KEY_RELEASED)
                && event.getSource() instanceof Component
                && SwingUtilities.getWindowAncestor((Component) event.getSource()) == this) {
            inputUpdateTimer.restart();
        }
    };

    protected SubxDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        inputUpdateTimer.setRepeats(false);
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

    @Override
    public void addNotify() {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(inputListener,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(inputListener);
        inputUpdateTimer.stop();
        super.removeNotify();
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    public void setDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
    }
}
