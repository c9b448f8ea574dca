/*
 * Builds a dialog panel where the user names a calculated field and writes its SQL expression,
 * helped by a list of the table's available fields that can be inserted as quoted identifiers.
 * Every read and write of the model goes through a Client, which supplies the starting name and
 * SQL, the field list and the Database used for highlighting and quoting, and which validates or
 * commits the SQL. Edits to the SQL document schedule update(), which refreshes the name error
 * indicator and the enabled state of Insert, Verify and OK. Verify and OK both run their client
 * call through AsyncUtilities, and OK closes the enclosing window once the commit succeeds.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.dataimport.ui.internal.source.jdbc.SQLTokenMakerFactory;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.preferences.FontDefaults;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.MigLayoutConstants;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.swing.ErrorIndicator;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;
import com.subx.general.ui.iapi.widgets.SingleListWidget;
import com.subx.general.ui.iapi.widgets.TextField;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;

import java.awt.Font;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;

public class CustomSQLPanel extends UpdatablePanel {

    /**
     * validateSQL and setCustomSQLField report success by returning null and failure by returning
     * a message, which the panel shows to the user.
     */
    public interface Client {

        String validateSQL(String sql);

        String setCustomSQLField(String name, String sql);

        String getOriginalFieldName();

        String getOriginalSQLString();

        IAggregationTable getTable();

        boolean isUseStrictNaming();

        List<? extends IAggregationField> getAvailableFields();

        Database getDatabase();
    }

    private RSyntaxTextArea sqlArea;

    private SingleListWidget<IAggregationField> fieldList;

    /**
     * Holds the only copy of the entered name; the name field, the error indicator and
     * canSetCustomSqlField all read it from here.
     */
    private String fieldName;

    protected Client client;

    protected IOperationContext opContext;

    /**
     * Only chooses between the add and edit wording of the progress label and the undo name; the
     * commit itself is always delegated to the client.
     */
    boolean forEdit = false;

    public CustomSQLPanel(IOperationContext context, Client panelClient, boolean edit) {
        client = panelClient;

        forEdit = edit;

        opContext = context;

        setBorder(new EmptyBorder(8, 8, 8, 8));

        setLayout(new MigLayout(MigLayoutConstants.extendContentPaneConstraints("gapx 10, gapy 8"), "[grow 0]10[]"));

        add(new JLabel(Messages.getString("CustomSQLPanel_Instructions")), "spanx, wrap");

        add(new JLabel(Messages.getString("CustomSQLPanel_NameLabel")), "split, spanx");

        // Binds the name text field to fieldName in both directions, so the field shows fieldName
        // and typing stores the new text back into it.
        ValueAction<String> nameAction = new ValueAction<>(() -> {
            return fieldName;
        } , v -> fieldName = v);

        TextField<String> nameField = new TextField<>(nameAction, true);

        add(nameField, "pushx, growx");

        // A null result means no error; otherwise the message is shown beside the name. These name
        // checks match the name checks in canSetCustomSqlField, so OK stays disabled while a
        // message is shown here.
        add(new ErrorIndicator(new AbstractSimpleUpdater<String>() {

            @Override
            public String getValue() {
                if (fieldName == null || fieldName.isEmpty()) {
                    return Messages.getString("CustomSQLPanel_EmptyNameMsg");
                }

                if (client.isUseStrictNaming() && !SQLUtilities.isValidNameInSQL(fieldName, false))
                    return Messages.getString("CustomSQLPanel_InvalidSqlNameMsg");

                return null;
            }

        }), "wrap");

        add(new JLabel(MessageFormat.format(Messages.getString("CustomSQLPanel_FieldListLabelPattern"), client.getTable().getLabel())));

        add(new JLabel(Messages.getString("CustomSQLPanel_SQLLabel")), "wrap");

        // This action only supplies the list's options; its selection is read directly by the
        // Insert action and the double-click action.
        AbstractWidgetAction<IAggregationField> listAction = new AbstractWidgetAction<IAggregationField>() {

            @Override
            protected void performAction(IWidget<IAggregationField> widget) {
                //No action - we don't care about selected value in the list

            }
        };

        AbstractWidgetAction<IAggregationField> doubleClickAction = new AbstractWidgetAction<IAggregationField>() {

            @Override
            protected void performAction(IWidget<IAggregationField> widget) {
                insertText(widget.getValue().getName());
            }
        };

        // The options are set before the list widget is built, so the list is filled as soon as it
        // exists.
        listAction.setCurrentOptions(client.getAvailableFields());

        fieldList = new SingleListWidget<IAggregationField>(listAction, false, IField::getName);

        fieldList.setDoubleClickAction(doubleClickAction);

        add(new JScrollPane(fieldList), "pushy, growy, growx");

        // Passing this panel makes each text insertion or removal schedule update(), which
        // re-evaluates Verify and OK as the SQL changes.
        sqlArea = createSQLArea(this);

        RSyntaxDocument doc = (RSyntaxDocument)sqlArea.getDocument();

        // Replaces the document's token maker factory with one built from the client's Database;
        // the SQL style is then set on that factory.
        doc.setTokenMakerFactory(new SQLTokenMakerFactory(client.getDatabase()));

        doc.setSyntaxStyle(SyntaxConstants.SYNTAX_STYLE_SQL);

        sqlArea.setText("");

        add(new RTextScrollPane(sqlArea), "push, grow, wrap");

        SimpleAction insertAction = new SimpleAction(Messages.getString("CustomSQLPanel_InsertLabel"), () -> {
            IAggregationField field = fieldList.getSelectedValue();

            if (field != null) {
                insertText(field.getName());
            }
        } , () -> {
            // Insert is enabled only while a list row is selected; an index of -1 means no
            // selection.
            return fieldList.getSelectedIndex() >= 0;
        });

        insertAction.setTooltip(Messages.getString("CustomSQLPanel_InsertTooltip"));

        add(new JButton(insertAction), "growx 0");

        // Verify is enabled only when the SQL area holds at least one character.
        SimpleAction verifyAction = new SimpleAction(Messages.getString("CustomSQLPanel_VerifyLabel"), this::verifySQL, () -> {
            return sqlArea.getText().length() > 0;
        });

        verifyAction.setTooltip(Messages.getString("CustomSQLPanel_VerifyTooltip"));

        add(new JButton(verifyAction), "growx 0,wrap");

        SimpleAction okAction = new SimpleAction(Messages.getString("CustomSQLPanel_OKButton"), this::setCustomSqlField, this::canSetCustomSqlField);

        SimpleAction cancelAction = new SimpleAction(Messages.getString("CustomSQLPanel_CancelButton"), () -> {
            ((Window)SwingUtilities.getAncestorOfClass(Window.class, CustomSQLPanel.this)).dispose();
        });

        @SuppressWarnings("rawtypes")
        AbstractSubxAction[] actionArr = { okAction, cancelAction };

        add(new MigButtonPanel.HorizontalButtonPanel(actionArr, 0, false, "ok, cancel"), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");

        // The starting name and SQL are loaded after every widget exists. The explicit update()
        // then refreshes the widgets for the loaded fieldName, because setting fieldName directly
        // fires no listener.
        fieldName = client.getOriginalFieldName();

        sqlArea.setText(client.getOriginalSQLString());

        update();

    }

    /**
     * replaceSelection overwrites the selected text, or inserts at the caret when nothing is
     * selected. The name is quoted by the client's Database so names that need quoting still
     * parse, and focus returns to the editor so the user can keep typing.
     */
    protected void insertText(String name) {
        sqlArea.replaceSelection(client.getDatabase().getQuotedIdentifier(name));

        sqlArea.requestFocus();
    }

    /**
     * Create a text area configured for SQL
     *
     * @param updatable an optional updatable to update after the user modifies the document.
     * @return a text area configured for SQL
     */
    public static RSyntaxTextArea createSQLArea(IUpdatable updatable) {
        // Insertions and removals post update() to the event thread asynchronously. changedUpdate
        // only reports attribute changes, which leave the text unchanged, so it does nothing. With
        // a null updatable no update is posted.
        RSyntaxDocument doc = new RSyntaxDocument(SyntaxConstants.SYNTAX_STYLE_SQL);

        doc.addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (updatable != null)
                    UIUtilities.invokeInEventDispatchThreadAsync(updatable::update);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (updatable != null)
                    UIUtilities.invokeInEventDispatchThreadAsync(updatable::update);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        RSyntaxTextArea area = new RSyntaxTextArea(doc);

        SyntaxScheme scheme = area.getDefaultSyntaxScheme();

        Font font = FontDefaults.getDefaultCodeFont();

        // The style edits below are made on a clone, which is then installed on this area through
        // setSyntaxScheme.
        scheme = (SyntaxScheme)scheme.clone();

        // use the code font for every style, keeping each style's bold/italic setting
        for (int i = 0; i < scheme.getStyleCount(); i++) {
            Style style = scheme.getStyle(i);

            // Null styles and styles without their own font are left as they are.
            if (style != null && style.font != null) {
                style.font = font.deriveFont(style.font.getStyle());
            }
        }

        // Variable tokens get a fresh Style carrying only the look-and-feel colour
        // "primaryPurple", which replaces the cloned style for that token type.
        scheme.setStyle(Token.VARIABLE, new Style(UIManager.getColor("primaryPurple")));

        area.setSyntaxScheme(scheme);

        // Setting the area font too keeps text outside any styled token in the same code font.
        area.setFont(font);

        return area;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSQL() {
        return sqlArea.getText();
    }

    /**
     * Validation runs in the background and can be cancelled only when the table's source allows
     * it. A null result shows the success message; any other result is shown as the error text in
     * a 375 by 250 pane that scrolls vertically and never horizontally.
     */
    private void verifySQL() {
        AsyncUtilities.run(this, Messages.getString("CustomSQLPanel_VerifyProgressMsg"), new IAsyncTask<String>() {

            @Override
            public boolean isCancelable() {
                return client.getTable().getSource().isCancelable();
            }

            @Override
            public String run() throws Exception {
                return client.validateSQL(sqlArea.getText());
            }

            @Override
            public void success(String value) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        String title = Messages.getString("CustomSQLPanel_VerifyDialogTitle");

                        if (value == null) {
                            SOptionPane.showMessageDialog(CustomSQLPanel.this, Messages.getString("CustomSQLPanel_VerifyValid"), title, JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }

                        JTextArea errorArea = UIUtilities.createNonInteractiveTextArea(value);
                        JPanel errorPanel = new JPanel(new MigLayout("insets 0"));
                        errorPanel.add(new JScrollPane(errorArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow, width 375!, height 250!");

                        SOptionPane.showMessageDialog(CustomSQLPanel.this, errorPanel, title, JOptionPane.ERROR_MESSAGE);
                    }

                });
            }

        });

    }

    /**
     * Requires non-empty SQL and a non-empty name, and with strict naming on also a name valid in
     * SQL. For example, with strict naming off a name containing a space still passes.
     */
    private boolean canSetCustomSqlField() {
        return getSQL().length() > 0 && (getFieldName() != null && getFieldName().length() > 0) && (!client.isUseStrictNaming() || SQLUtilities.isValidNameInSQL(getFieldName(), false));
    }

    /**
     * The SQL and the name are read here, before the background task starts, so the task commits
     * the values present when OK was pressed.
     */
    private void setCustomSqlField() {
        String sql = getSQL();

        String name = getFieldName();

        AsyncUtilities.run(this, forEdit ? Messages.getString("CustomSQLPanel_EditProgressLabel") : Messages.getString("CustomSQLPanel_AddLabel"), new VoidAsyncTask() {

            @Override
            public void execute() throws Exception {
                // Turns a returned error message into a RuntimeException so that a failed commit
                // reaches exception() instead of success(), leaving the window open.
                VoidOperation operation = () -> {

                    String error = client.setCustomSQLField(name, sql);

                    if (error != null) {
                        throw new RuntimeException(error);
                    }
                };

                // With an operation context, the commit runs as a named undoable operation;
                // without one it runs through the TransactionManager outside a transaction.
                if (opContext != null) {
                    opContext.perform(forEdit ? Messages.getString("CustomSQLPanel_EditUndoName") : Messages.getString("CustomSQLPanel_UndoName"), operation);
                } else {
                    TransactionManager.instance().performOutsideTransaction(operation);
                }

            }

            @Override
            public void success() {
                ((Window)SwingUtilities.getAncestorOfClass(Window.class, CustomSQLPanel.this)).dispose();
            }

            @Override
            public void exception(Exception t) throws Exception {
                // The text shown is the localized message of the received exception's cause,
                // appended to the problem prefix.
                SOptionPane.showMessageDialog(CustomSQLPanel.this, Messages.getString("CustomSQLPanel_ProblemMessage") + t.getCause().getLocalizedMessage(), Messages.getString("CustomSQLPanel_ProblemTitle"), JOptionPane.ERROR_MESSAGE);
            }

            @Override
            public boolean isCancelable() {
                return client.getTable().getSource().isCancelable();
            }

        });

    }

}
