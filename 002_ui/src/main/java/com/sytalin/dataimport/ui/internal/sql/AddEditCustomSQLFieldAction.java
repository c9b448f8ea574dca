/*
 * Opens a dialog with a CustomSQLPanel to add a custom SQL field to an aggregation table, or, in
 * edit mode, to edit an existing custom field. The browser context resolves the target either as a
 * table or as a field whose table is used. The action is enabled only when that table can add
 * calculated fields, and in edit mode only when the target is also a custom field the table can
 * remove.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.iapi.dialogs.SubxDialog;

public class AddEditCustomSQLFieldAction extends AbstractSimpleAction	{

	QModelDocumentFrame modelFrame;
	IHasSource target;
	SQLDataSourceTreeBrowser context;
	/**
	 * Fixed at construction; it picks the label and tooltip, whether getCustomField looks up the
	 * target, and the extra enable check.
	 */
	final boolean edit;
	
	public AddEditCustomSQLFieldAction(SQLDataSourceTreeBrowser context, IHasSource target, QModelDocumentFrame modelFrame, boolean edit) {
		super(Messages.getString("AddEditCustomSQLFieldAction.AddLabel")); //$NON-NLS-1$
		this.context = context;
		this.target = target;
		this.modelFrame = modelFrame;
		this.edit = edit;
		if (edit) {
			setName(Messages.getString("AddEditCustomSQLFieldAction.EditLabel")); //$NON-NLS-1$
			setTooltip(Messages.getString("AddEditCustomSQLFieldAction.EditTip")); //$NON-NLS-1$
		} else {
			setTooltip(Messages.getString("AddEditCustomSQLFieldAction.AddTip")); //$NON-NLS-1$
		}
		// This runs after the fields are assigned, and getIsEnabled reads context and target.
		updateAction();
	}
	
	protected XSQLAggregationTable getTable() {
		// A target that is a table is used directly; otherwise a field target yields its owning
		// table, and any other target yields null.
		XSQLAggregationTable table = context.getInterface(target, XSQLAggregationTable.class);
		if (table == null) {
			XSQLField fld = context.getInterface(target, XSQLField.class);
			if (fld != null) {
				table = fld.getTable();
			}
		}
		return table;
	}
	
	protected XSQLCustomField getCustomField() {
		// In add mode no existing field is passed to the panel.
		return edit ? context.getInterface(target, XSQLCustomField.class) : null;
	}
	
	@Override
	protected void perform() {
		CustomSQLPanel panel = new CustomSQLPanel(modelFrame, new CustomSQLPanelClient(getTable(), getCustomField()), edit);
		SubxDialog dialog = SubxDialog.createDialog(modelFrame.getFrame(), Messages.getString("AddEditCustomSQLFieldAction.DialogTitle"), true); //$NON-NLS-1$
		dialog.setContentPane(panel);
		dialog.pack();
		SubxDialog.centerToOwner(dialog);
		dialog.setVisible(true);
	}
	
	@Override
	public boolean getIsEnabled() {
		XSQLAggregationTable table = getTable();
		boolean enabled = table != null && table.canAddCalculatedField();
		if (edit) {
			XSQLCustomField field = getCustomField();
			// In edit mode the target must also resolve to a custom field that the table allows
			// removing.
			enabled &= field != null && table.canRemoveField(field);
		}
		return enabled;
	}
	
}
