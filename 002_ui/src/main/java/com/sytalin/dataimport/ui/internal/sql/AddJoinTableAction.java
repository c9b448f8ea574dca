/*
 * Opens a dialog with a JoinPanel to add a join to the aggregation table resolved from the tree
 * browser's target. The action is enabled only when the target resolves to a table that allows
 * adding a join.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.general.ui.iapi.dialogs.SubxDialog;

public class AddJoinTableAction extends AbstractSimpleAction {

	QModelDocumentFrame modelFrame;
	IHasSource target;
	SQLDataSourceTreeBrowser context;
	
	public AddJoinTableAction(SQLDataSourceTreeBrowser context, IHasSource target, QModelDocumentFrame modelFrame) {
		super(Messages.getString("AddJoinTableAction.AddLabel")); //$NON-NLS-1$
		setTooltip(Messages.getString("AddJoinTableAction.AddJoinTip")); //$NON-NLS-1$
		this.context = context;
		this.target = target;
		this.modelFrame = modelFrame;
		updateAction();
	}

	protected XSQLAggregationTable getTable() {
		// Only a target that resolves directly to a table counts; any other target gives null and
		// leaves the action disabled.
		return context.getInterface(target, XSQLAggregationTable.class);
	}

	@Override
	protected void perform() {
		JoinPanel panel = new JoinPanel(modelFrame, getTable());
		SubxDialog dialog = SubxDialog.createDialog(modelFrame.getFrame(),
				Messages.getString("AddJoinTableAction.DialogTitle"), true); //$NON-NLS-1$
		dialog.setContentPane(panel);
		dialog.pack();
		SubxDialog.centerToOwner(dialog);
		// The packed size becomes the minimum, so the dialog cannot be shrunk below its laid-out
		// size.
		dialog.setMinimumSize(dialog.getSize());
		dialog.setVisible(true);
	}

	@Override
	protected boolean getIsEnabled() {
		XSQLAggregationTable table = getTable();
		return table != null && table.canAddJoin();
	}

}
