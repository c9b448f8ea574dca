/*
 * Shows a modal dialog holding the JDBC driver preferences pane above OK and Cancel buttons. OK is
 * enabled only while that pane can commit, and it commits the pane's edits. Cancel discards the
 * edits and records the cancel. The static method reports, once the dialog has closed, whether the
 * cancel action did not run.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.jdbc.ui.internal.JDBCPreferencesPane;

import java.awt.Component;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class AddDatabaseDialogPane extends DialogContentPane {

	JDBCPreferencesPane driverPane;

	public static boolean showAddDatabaseDialog(final Component parent) {
		final SubxDialog dialog = SubxDialog.createDialog(
				parent,
				Messages
						.getString("AddDatabaseDialogPane.AddDatabaseTitle"), //$NON-NLS-1$
				true);
		AddDatabaseDialogPane contents = new AddDatabaseDialogPane(dialog);
		dialog.setContentPane(contents);
		dialog.pack();
		dialog.centerToOwner();

		dialog.setVisible(true);
		// setVisible blocks while this modal dialog is open, so canceled is read only after the
		// user closes it. The result is true unless performCancelAction set the flag.
		return !contents.canceled;
	}

	boolean canceled = false;
	public AddDatabaseDialogPane(SubxDialog dialog) {
		super(dialog);

		setLayout(new MigLayout("insets dialog, gapy 6")); //$NON-NLS-1$

		driverPane = new JDBCPreferencesPane();
		JComponent comp = driverPane.getPane();
		add(comp, "pushx,growx,growy,pushy,wrap");
		
		add(createButtonPanel(), "pushx,growx");
	}

	@Override
	public void performOKAction() {
		driverPane.commit();
		super.performOKAction();
	}

	public boolean canPerformOKAction() {
		return driverPane.canCommit();
	}

	@Override
	public void performCancelAction() {
		canceled = true;
		driverPane.cancel();
		super.performCancelAction();
	}
}
