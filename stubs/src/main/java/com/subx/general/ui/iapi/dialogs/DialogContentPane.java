// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.dialogs;

import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.UIManager;

/**
 * The content of a {@link SubxDialog}. performOKAction and performCancelAction put the result
 * into the dialog's state and close the dialog; subclasses override them to do their work first,
 * and canPerformOKAction to say when OK is allowed (the OK action follows it on each update()).
 * The pane can be built and driven without a dialog; closing then does nothing.
 */
public class DialogContentPane extends UpdatablePanel {

    protected SubxDialog dialog;

    /**
     * A pane whose dialog is given later with setDialog.
     */
    public DialogContentPane() {
        this(null);
    }

    public DialogContentPane(SubxDialog dialog) {
        this(dialog, new BorderLayout());
    }

    public DialogContentPane(SubxDialog dialog, LayoutManager layout) {
        super(layout);
        this.dialog = dialog;
    }

    public void setDialog(SubxDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @return true when OK may be pressed; by default always
     */
    public boolean canPerformOKAction() {
        return true;
    }

    /**
     * Closes the dialog with the result OK.
     */
    public void performOKAction() {
        close(ReturnState.State.OK);
    }

    /**
     * Closes the dialog with the result Cancel.
     */
    public void performCancelAction() {
        close(ReturnState.State.Cancel);
    }

    /**
     * Closes the dialog, leaving its result as it is.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    private void close(ReturnState.State result) {
        if (dialog != null && dialog.getDialogState() != null) {
            dialog.getDialogState().result = result;
        }
        dismiss();
    }

    /**
     * @return an action that performs OK while canPerformOKAction allows it
     */
    public AbstractSubxAction createOKAction() {
        return new SimpleAction(UIManager.getString("OptionPane.okButtonText"), this::performOKAction,
                this::canPerformOKAction);
    }

    /**
     * @return an action that performs Cancel
     */
    public AbstractSubxAction createCancelAction() {
        return new SimpleAction(UIManager.getString("OptionPane.cancelButtonText"), this::performCancelAction);
    }

    /**
     * @return a row with an OK and a Cancel button
     */
    public MigButtonPanel createButtonPanel() {
        return createButtonPanel(new AbstractSubxAction[] { createOKAction(), createCancelAction() }, "ok, cancel");
    }

    /**
     * @param actions one button per action, in this order
     * @param tags the MigLayout button tags of the buttons, comma separated (e.g. "ok, cancel"),
     *            which place them as the platform does
     * @return a row with the buttons
     */
    public MigButtonPanel createButtonPanel(AbstractSubxAction[] actions, String tags) {
        return new MigButtonPanel.HorizontalButtonPanel(actions, 0, false, tags);
    }
}
