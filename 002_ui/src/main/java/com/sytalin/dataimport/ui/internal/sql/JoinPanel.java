/*
 * Builds a panel that joins the table to another table in the same database schema. The user picks
 * a child table from a combo box, a parent column from the schema table that has this table's
 * name, and a child column. Selections are kept in the shared fields childTable, parentColumn and
 * childColumn. On every update, ChildFieldAction rebuilds the child column list from those fields
 * and may reset or preselect the child column. OK runs table.join in the background, either as an
 * undoable operation or outside a transaction, and closes the window on success.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.iapi.sql.XInternalSQLAggregatedDataSource;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.AbstractDefaultListCellRenderer;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.Label;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;
import com.subx.general.ui.iapi.widgets.SingleListWidget;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;

import java.awt.Font;
import java.awt.Window;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class JoinPanel extends UpdatablePanel {

    /**
     * current records the child table the column list was last built for, so a change of table can
     * be detected on the next update.
     */
    final class ChildFieldAction extends AbstractWidgetAction<DatabaseColumn> {
        DatabaseObject current;

        @Override
        protected void performAction(IWidget<DatabaseColumn> widget) {
            childColumn = widget.getValue();
        }

        @Override
        protected void updateAction() {
            try {
                if (parentColumn != null) {
                    List<DatabaseColumn> columns = new ArrayList<>();

                    // With a parent column chosen, only child columns of the same type are
                    // offered. For example, choosing an integer parent column limits the list to
                    // the child table's integer columns.
                    for (DatabaseColumn column : childTable.getChildren()) {
                        if (column.getType() == parentColumn.getType()) {
                            columns.add(column);
                        }
                    }

                    setCurrentOptions(columns);

                    // If the chosen child column is no longer offered, it is cleared and another
                    // update is scheduled, so OK and the other widgets see the cleared value.
                    if (!columns.contains(childColumn) && childColumn != null) {
                        childColumn = null;

                        JoinPanel.this.updateLater();
                    }
                } else {
                    setCurrentOptions(childTable.getChildren());
                }
            } catch (SQLException e) {
                // updateAction cannot throw a checked exception, so the SQLException is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }

            // A new child table clears the column choice and then preselects a column with the
            // parent column's exact name. For example, with parent column CUSTOMER_ID and a child
            // table that also has CUSTOMER_ID, that column is chosen. The matching runs only when
            // the table changes, not when only the parent column changes.
            if (current != childTable) {
                current = childTable;

                childColumn = null;

                // preselect the child column whose name matches the parent column
                if (parentColumn != null) {
                    for (DatabaseColumn column : getCurrentOptions()) {
                        if (parentColumn.getName().equals(column.getName())) {
                            childColumn = column;

                            JoinPanel.this.updateLater();

                            break;
                        }
                    }
                }
            }

            // Pushes the resolved value, possibly null, back into the list widget.
            setCurrentValue(childColumn);

            setEnabled(true);
        }
    }

    XSQLAggregationTable table;

    DatabaseObject childTable;

    DatabaseColumn parentColumn;

    DatabaseColumn childColumn;

    private IOperationContext opContext;

    /**
     * Shows object names passed through SQLUtilities.unsqlify, and an empty string for null.
     */
    private static class DatabaseObjectCellRenderer extends AbstractDefaultListCellRenderer<AbstractDatabaseObject<?>> {
        @Override
        protected String getDisplayString(AbstractDatabaseObject<?> value) {
            if (value != null) {
                return SQLUtilities.unsqlify(value.getName());
            } else {
                return "";
            }
        }

    }

    public JoinPanel(IOperationContext context, XSQLAggregationTable table) {
        super(new MigLayout(MigLayoutConstants.extendContentPaneConstraints("gapx 10, gapy 8")));
        this.setBorder(new EmptyBorder(8, 8, 8, 8));

        this.table = table;

        opContext = context;

        try {
            DatabaseSchema schema = ((XInternalSQLAggregatedDataSource)table.getSource()).getDatabaseSchema();

            // The parent table is looked up by the aggregation table's name, and its columns are
            // read fresh each time the parent list asks for options.
            DatabaseObject parentTable = schema.findChild(table.getName());

            // The first schema object is the initial child table; an empty schema makes get(0)
            // throw, which the catch below rethrows.
            List<DatabaseObject> tables = new ArrayList<>(schema.getChildren());

            childTable = tables.get(0);

            SingleListWidget<DatabaseColumn> childFields = new SingleListWidget<>(new ChildFieldAction());

            childFields.setCellRenderer(new DatabaseObjectCellRenderer());

            ValueAction<DatabaseColumn> parentColumnAction = new ValueAction<DatabaseColumn>(() -> this.parentColumn,
                    v -> this.parentColumn = v).setOptionsGetter(() -> {
                        try {
                            return parentTable.getChildren();
                        } catch (SQLException e1) {
                            throw new AggregatorRuntimeException(e1);
                        }
                    });

            SingleListWidget<DatabaseColumn> parentFields = new SingleListWidget<>(parentColumnAction);

            parentFields.setCellRenderer(new DatabaseObjectCellRenderer());

            ValueAction<DatabaseObject> childTableAction = new ValueAction<DatabaseObject>(() -> this.childTable,
                    v -> this.childTable = v)
                            .setOptionsGetter(() -> tables);

            ComboBox<DatabaseObject> childTables = new ComboBox<>(childTableAction);

            childTables.setRenderer(new DatabaseObjectCellRenderer());

            childTables.setEditable(false);

            // Shows the current child table's name as the heading over the child column list,
            // updating as the combo box selection changes.
            Label selectedTable = new Label(null, new AbstractSimpleUpdater<String>() {
                @Override
                public String getValue() {
                    return childTable != null ? SQLUtilities.unsqlify(childTable.getName()) : "";
                }
            });

            selectedTable.setFont(selectedTable.getFont().deriveFont(Font.BOLD));

            JLabel tableLabel = new JLabel(table.getLabel());

            tableLabel.setFont(tableLabel.getFont().deriveFont(Font.BOLD));

            this.add(new JLabel(Messages.getString("JoinPanel_ChooseTableMsg")), "spanx, wrap");

            this.add(childTables, "spanx, wrap");

            this.add(new JLabel(Messages.getString("JoinPanel_ChooseColumnMsg")), "growx, pushx, spanx 2, gaptop 6, wrap");

            this.add(tableLabel, "growx,pushx");

            this.add(selectedTable, "growx,pushx,wrap");

            this.add(new JScrollPane(parentFields), "grow,push,wmin 125");

            this.add(new JScrollPane(childFields), "grow,push,wmin 125,wrap");

            SimpleAction okAction = new SimpleAction(Messages.getString("JoinPanel_OKButton"), this::performJoinOperationAndDismiss, this::canPerformJoin);

            SimpleAction cancelAction = new SimpleAction(Messages.getString("JoinPanel_CancelButton"), () -> {
                ((Window)SwingUtilities.getAncestorOfClass(Window.class, JoinPanel.this)).dispose();
            });

            @SuppressWarnings("rawtypes")
            AbstractSubxAction[] actionArr = { okAction, cancelAction };

            this.add(new MigButtonPanel.HorizontalButtonPanel(actionArr, 0, false, "ok, cancel"), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");

            // Fills every list and the label from the starting state.
            update();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * OK needs a child table and both columns chosen, and the two columns' types must be equal.
     */
    private boolean canPerformJoin() {
        return childTable != null && parentColumn != null && childColumn != null && parentColumn.getType() == childColumn.getType();
    }

    /**
     * Perform the join in the background
     */
    private void performJoinOperationAndDismiss() {
        AsyncUtilities.run(this, Messages.getString("JoinPanel_AddJoinProgressMsg"), new VoidAsyncTask() {

            @Override
            public void execute() throws Exception {
                VoidOperation operation = () -> {
                    // The join is given names only: the parent column name, the child table name
                    // and the child column name.
                    table.join(parentColumn.getName(), childTable.getName(), childColumn.getName());
                };

                if (opContext != null) {
                    opContext.perform(Messages.getString("JoinPanel_UndoName"), operation);
                } else {
                    TransactionManager.instance().performOutsideTransaction(operation);
                }
            }

            @Override
            public void success() {
                ((Window)SwingUtilities.getAncestorOfClass(Window.class, JoinPanel.this)).dispose();
            }

            @Override
            public void exception(Exception e) throws Exception {
                // The message shown comes from the root cause, formatted into the localized error
                // pattern.
                Throwable t = ExceptionUtilities.getRootCause(e);

                SOptionPane.showMessageDialog(JoinPanel.this, MessageFormat.format(Messages.getString("JoinPanel_AddJoinErrorMsg"), t.getMessage()), Messages.getString("JoinPanel_AddJoinErrorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

}
