/*
 * Removes the selected tree items from the SQL aggregation model, as a context-menu action. Each
 * target is resolved through the tree browser into either a field or a join table. Fields take
 * precedence: if any target resolves to a field, only fields are removed and join tables in the
 * same selection are ignored. The action is enabled only when every resolved item reports it can
 * be removed. The removal runs through the operation context when one is given, otherwise outside
 * a transaction.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RemoveFieldJoinAction extends AbstractSimpleAction {
	List<IHasSource> target;
	SQLDataSourceTreeBrowser context;
	IOperationContext opContext;
	
	public RemoveFieldJoinAction(SQLDataSourceTreeBrowser ctx, List<IHasSource> target, IOperationContext opContext) {
		super(Messages.getString("RemoveFieldJoinAction.RemoveLabel")); 
		this.context = ctx;
		this.target = target;
		this.opContext = opContext;
		// The tooltip wording is chosen once, at construction: the join-table text is used only
		// when no target resolves to a field.
		setTooltip(MessageFormat.format(Messages.getString("RemoveFieldJoinAction.RemoveTip"), //$NON-NLS-1$
							(getFields().isEmpty() ? Messages.getString("RemoveFieldJoinAction.JoinTable") : Messages.getString("RemoveFieldJoinAction.Field")))); //$NON-NLS-1$ //$NON-NLS-2$
		updateAction();
	}
	
	protected List<XSQLField> getFields() {
		// Asks the browser for the field view of each target; targets that are not fields map to
		// null and are dropped, so the result may be empty.
		return target.stream()
				.map(x -> context.getInterface(x, XSQLField.class))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	protected List<XSQLAggregationJoinTable> getJoinTables() {
		return target.stream()
				.map(x -> context.getInterface(x, XSQLAggregationJoinTable.class))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	@Override
	protected void perform() {
		// The selection is resolved again at run time, not taken from construction, so it reflects
		// the model's state when the action fires.
		VoidOperation operation = () -> {
			List<XSQLField> fields = getFields();
			// A mixed selection removes only its fields; join tables are reached only when no
			// field was resolved.
			if (fields.size() > 0) {
				for (XSQLField field : fields)
					field.getTable().removeField(field);
			} else {
				List<XSQLAggregationJoinTable> tables = getJoinTables();
				if (tables.size() > 0) {
					for (XSQLAggregationJoinTable table : tables)
						table.getParentTable().removeJoin(table);
				}
			}
		};
		// With no operation context, the same operation still runs, outside any transaction.
		if (opContext != null)
			opContext.perform(Messages.getString("RemoveFieldJoinAction.RemoveLabel"), operation);
		else
			TransactionManager.instance().performOutsideTransaction(operation);
	}
	
	@Override
	protected boolean getIsEnabled() {
		// Uses the same fields-first precedence as perform, so the enabled state matches what
		// would actually be removed.
		List<XSQLField> fields = getFields();
		if (fields.size() > 0) {
			for (XSQLField field : fields)
				if (!field.getTable().canRemoveField(field))
					return false;
			return true;
		} else {	
			List<XSQLAggregationJoinTable> jts = getJoinTables();
			if (jts.size() > 0) {
				for (XSQLAggregationJoinTable jt : jts)
					if (!jt.getParentTable().canRemoveJoin(jt))
						return false;
				return true;
			} else
				return false;
		}
	}	
}
