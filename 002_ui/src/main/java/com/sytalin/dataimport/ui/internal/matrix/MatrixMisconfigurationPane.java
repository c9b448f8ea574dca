/*
 * Shows a modal dialog that lists the messages of the matrix validation errors and asks the user
 * how to go on, returning an Option. The static helper builds the pane, shows the dialog and,
 * after it closes, returns the pane's option field. Cancel sets CANCEL. Continue keeps whichever
 * option is set: REMOVE by default, or the one picked with the radio buttons. The radio buttons
 * and the fuller instructions appear only when at least one error is not a filter-field error.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.ValidationError;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;
import com.subx.general.ui.iapi.widgets.RadioButton;

import java.awt.Container;
import java.awt.Dimension;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

public class MatrixMisconfigurationPane extends DialogContentPane {

    /**
     * This pane itself sets only REMOVE, CONVERT and CANCEL. MatrixValidator uses NONE to mean
     * there were no errors.
     */
    public static enum Option { REMOVE, CONVERT, CANCEL, NONE};

    /**
     * Overrides every selection and index change as a no-op, so the error list can only be read
     * and never selected.
     */
    private class NoSelectionModel extends DefaultListSelectionModel {

        @Override
        public void setSelectionInterval(int index0, int index1) {}

        @Override
        public void addSelectionInterval(int index0, int index1) {}

        @Override
        public void insertIndexInterval(int index, int length, boolean before) {}

        @Override
        public void removeIndexInterval(int index0, int index1) {}

        @Override
        public void setAnchorSelectionIndex(int anchorIndex) {}

        @Override
        public void setLeadSelectionIndex(int leadIndex) {}
    }

    /**
     * Returns the option once setVisible returns, which depends on the dialog blocking until it is
     * dismissed.
     */
    public static Option showMatrixMisconfigurationPane(Container parent, List<ValidationError> errors) {
        SubxDialog dialog = SubxDialog.createDialog(parent, Messages.getString("MatrixMisconfigurationPane.DialogTitle"), true);

        MatrixMisconfigurationPane pane = new MatrixMisconfigurationPane(dialog, errors);

        dialog.setContentPane(pane);
        dialog.pack();
        dialog.centerToOwner();
        dialog.setVisible(true);
        return pane.option;
    }

    /**
     * Defaults to REMOVE, so pressing Continue without touching the radio buttons, or when only
     * filter-field errors exist, returns REMOVE.
     */
    private Option option = Option.REMOVE;

    public MatrixMisconfigurationPane(SubxDialog dialog, List<ValidationError> errors) {
        super(dialog);
        setLayout(new MigLayout("insets dialog, gapy 6"));

        // True if any error has a type other than FILTER_FIELD. For example, two FILTER_FIELD
        // errors give false, so no choices are shown and Continue returns REMOVE.
        boolean hasItemOrCategoryProblem = (errors.stream().map(e -> e.getType()).anyMatch(t -> t != ValidationError.Type.FILTER_FIELD));


        JTextArea description = UIUtilities.createNonInteractiveTextArea(this);

        description.setText(Messages.getString("MatrixMisconfigurationPane.Message1")); //$NON-NLS-1$
        description.setSize(400, 100);
        add(description, "wmin 150,growx,growy,wrap");

        @SuppressWarnings({ "unchecked", "rawtypes" })
        JList<Object> list = new JList<Object>(errors.stream().map(ValidationError::getMessage).toArray());
        list.setSelectionModel(new NoSelectionModel());
        JScrollPane sp = new JScrollPane(list,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setPreferredSize(new Dimension(450, 60));
        add(sp, "h 50:80:, growy, pushy, pushx, growx, wrap"); //$NON-NLS-1$

        SimpleAction cancel = new SimpleAction(Messages.getString("MatrixMisconfigurationPane.CancelButton"),
                this::doCancel);
        cancel.setTooltip(Messages.getString("MatrixMisconfigurationPane.MessageOption3"));
        SimpleAction continueAction = new SimpleAction(Messages.getString("MatrixMisconfigurationPane.ContinueButton"),
                this::doContinue);
        continueAction.setTooltip(Messages.getString("MatrixMisconfigurationPane.ContinueTip"));

        JLabel instructions = new JLabel();
        if (hasItemOrCategoryProblem) {
            instructions.setText(Messages.getString("MatrixMisconfigurationPane.Message3")); //$NON-NLS-1$
        } else {
            instructions.setText(Messages.getString("MatrixMisconfigurationPane.14")); //$NON-NLS-1$
        }
        add(instructions, "wmin 150,growx,wrap"); //$NON-NLS-1$

        if (hasItemOrCategoryProblem) {
            // Each radio's setter ignores the value it receives and fixes option to that button's
            // choice. Its getter ties the selected state to the current option.
            RadioButton rb = new RadioButton(new ValueAction(Messages.getString("MatrixMisconfigurationPane.MessageOption2"), //$NON-NLS-1$
                    () -> option == Option.REMOVE,
                    (v) -> option = Option.REMOVE));
            add(rb, "wrap");
            rb = new RadioButton(new ValueAction(Messages.getString("MatrixMisconfigurationPane.MessageOption1"), //$NON-NLS-1$
                    () -> option == Option.CONVERT,
                    (v) -> option = Option.CONVERT));
            add(rb, "wrap");
        }

        MigButtonPanel buttons = createButtonPanel(new AbstractSubxAction[] {cancel, continueAction}, "cancel, ok");
        add(buttons,"gapy 10, growx,pushx,wrap");

        update();
    }

    /**
     * Setting CANCEL before dismissing makes the caller see the cancel.
     */
    private void doCancel() {
        option = Option.CANCEL;
        dismiss();
    }

    /**
     * Leaves option as it is, so the radio choice or the REMOVE default is returned.
     */
    private void doContinue() {
        dismiss();
    }

}
