package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.dataimport.ui.internal.sql.CustomSQLPanel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.audit.AuditRecordBus;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.progress.InvokeLaterRunner;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The SQLQualifierPane is a ui component for editing SQL Qualifiers in the filter workspace.
 *
 * The SQL editor is created by the CustomSQLPanel class.
 */
public class SQLQualifierPane extends UpdatablePanel implements QualifierPaneContainer.IQualifierPane {

    /**
     * Cached color instance of the border color
     */
    private final static Color BORDER_COLOR = Color.decode("#7CC974");

    /**
     * Kept in front of the stored SQL whenever text is written into the editor; currentSQL itself
     * never holds it.
     */
    private static final String WHERE = "WHERE ";
    /**
     * Matches "where" in any letter case at the start of the text, followed by one or more
     * whitespace characters; replaceFirst removes it, so "where  a = 1" reads as "a = 1".
     */
    private static final String WHERE_PATTERN = "^[Ww][Hh][Ee][Rr][Ee]\\s+"; //$NON-NLS-1$

    protected AggregationQualifierBuilderController controller;
    protected QModelDocumentFrame frame;
    protected QInternalAggregationMatrix matrix;


    private RSyntaxTextArea editor;
    private JScrollPane editorScrollPane;
    private JButton commitButton;

    private JButton revertButton;

    /**
     * The last committed SQL, without the WHERE prefix; isDirty compares the editor text against
     * it. Stays null until setSQLFromMatrix first runs.
     */
    private String currentSQL;
    /**
     * True only while setQualifierTermOnMatrix runs. setSQLFromMatrix does nothing while it is
     * set, so a reload during this pane's own commit keeps the typed text.
     */
    private boolean committing = false;
    /**
     * Set when applying the term throws. The next run of the setCurrentSQL handler then leaves the
     * editor text alone, and clears the flag.
     */
    private boolean rollingBackOnError = false;

    public SQLQualifierPane(AggregationQualifierBuilderController builder, QModelDocumentFrame frame, QInternalAggregationMatrix matrix) {
        // hidemode 2 gives hidden children of this pane zero size and zero gaps.
        super(new MigLayout("hidemode 2"));
        this.controller = builder;
        this.frame = frame;
        this.matrix = matrix;
        editor = CustomSQLPanel.createSQLArea(this::update);
        ImageIcon commitIcon = Images.instance().getIcon("CommitSql_24.png"); //$NON-NLS-1$
        commitButton = new JButton(new SimpleAction(commitIcon, this::performCommit));
        commitButton.setToolTipText(Messages.getString("SQLQualifierPane.CommitButtonTip")); //$NON-NLS-1$
        UIUtilities.styleIconButton(commitButton, commitIcon, getBackground());
        ImageIcon revertIcon = Images.instance().getIcon("Revert_24.png"); //$NON-NLS-1$
        revertButton = new JButton(new SimpleAction(revertIcon, this::revert));

        // Commit and revert are offered only while the editor differs from the committed SQL.
        addUpdatable(() -> {
            revertButton.setVisible(isDirty());
            commitButton.setVisible(isDirty());
        });
        revertButton.setToolTipText(Messages.getString("SQLQualifierPane.RevertButtonTip")); //$NON-NLS-1$
        UIUtilities.styleIconButton(revertButton, revertIcon, getBackground());

        editorScrollPane = new JScrollPane(editor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        editorScrollPane.setOpaque(true);

        add(editorScrollPane, "push, grow, spany"); //$NON-NLS-1$
        JPanel panel = new JPanel(new MigLayout("insets 0"));

        panel.add(commitButton, "wrap"); //$NON-NLS-1$
        panel.add(revertButton);

        add(panel, "pushy,growy"); //$NON-NLS-1$
        // Runs last so the border and button visibility match the initial text.
        update();
    }

    /**
     * Set the editor from the current matrix's qualifier.
     */
    protected void setSQLFromMatrix() {
        if (!committing) {
            XQualifierTerm term = matrix.getQualifier();
            String sql;
            if (term != null) {
                // No qualifier gives an empty currentSQL, so the editor shows just "WHERE ".
                currentSQL = XSQLQualifierTerm.getSQL(term, matrix.getDataSource());
                sql = WHERE + currentSQL;

            }
            else {
                currentSQL = ""; //$NON-NLS-1$
                sql = WHERE + currentSQL;
            }
            // Posts only when the text differs, so reloading the same qualifier leaves the text
            // and caret untouched.
            if (!Objects.equals(sql, editor.getText())) {
                ValueChange.post(editor.getText(), sql, t -> {
                    editor.setText(t);
                    editor.setCaretPosition(editor.getLastVisibleOffset());
                });
            }

            update();
        }
    }

    protected void willShow() {
        setSQLFromMatrix();
        // Deferred to a later event so the focus request runs after the pane is shown.
        SwingUtilities.invokeLater(editor::requestFocusInWindow);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.subx.general.ui.api.widgets.UpdatablePanel#update()
     */
    @Override
    public void update() {
        updateScrollPaneBorder();
        super.update();
    }

    public void updateScrollPaneBorder() {
        // Both borders are 2 pixels wide, so switching between dirty and clean does not shift the
        // text.
        Border border = isDirty() ? new LineBorder(BORDER_COLOR, 2) : new EmptyBorder(2, 2, 2, 2);
        // Null while the constructor is still running; an update arriving that early only skips
        // the border.
        if (editorScrollPane != null) {
            editorScrollPane.setViewportBorder(border);
            editorScrollPane.repaint();
        }
    }

    /**
     * Get the sql with leading WHERE removed.
     *
     * @return the editor sql without the leading WHERE
     */
    public String getSQLFromEditor() {
        return editor.getText().replaceFirst(WHERE_PATTERN, ""); //$NON-NLS-1$
    }

    /**
     * Get the updated sql from editor and put it in the filter qualifier of the main matrix.
     */
    protected void performCommit() {
        setQualifierOnMatrix(getSQLFromEditor());
    }

    protected void setQualifierOnMatrix(String sql) {
        XSQLQualifierTerm term;
        // Empty SQL clears the qualifier rather than creating an empty term.
        if (StringUtilities.isNullorEmpty(sql)) {
            term = null;
        }
        else {
            term = XSQLQualifierTerm.cFactory.create(sql);
        }

        XQualifierTerm qualifier = matrix.getQualifier();
        // Submits only a real change: clearing an existing qualifier, or a term not equivalent to
        // the current one. Null with no qualifier does nothing.
        if ((term == null && qualifier != null) || (term != null && !term.isEquivalentTree(qualifier))) {
            AsyncUtilities.run(this, Messages.getString("SQLQualifierPane.EditProgressMsg"), //$NON-NLS-1$
                    VoidAsyncTask.create(() -> {
                        frame.perform(Messages.getString("SQLQualifierPane.EditUndoMsg"),
                                (VoidOperation) () -> {
                                    AuditRecordBus.instance().setUseTransactionAsRootRecord(true);
                                    // currentSQL is posted before the term is applied. On failure,
                                    // rollingBackOnError is set before the exception propagates.
                                    setCurrentSQL(sql);
                                    try {
                                        setQualifierTermOnMatrix(term);
                                    }
                                    catch (RuntimeException e) {
                                        rollingBackOnError = true;
                                        throw e;
                                    }
                                });
                    }).handle(e -> handleUpdateError(sql, e)));
        }

    }

    public void handleUpdateError(String sql, Exception e) {

        // Runs on the UI thread. Cancellation shows no dialog, and update always runs so the dirty
        // state is refreshed.
        InvokeLaterRunner.invokeLater(this, () -> {
            Throwable root = ExceptionUtilities.getRootCause(e);
            if (!(root instanceof OperationCanceledException)) {
                SOptionPane.showMessageDialog(this, root.getMessage(), Messages.getString("SQLQualifierPane.UpdateErrorTitle"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
            }
            update();
        });
    }

    private void setCurrentSQL(String sql) {
        ValueChange.post(currentSQL, sql, v -> {
            currentSQL = v;
            // If there has been an error, editor could contain sql that is neither what was successful previously, or what was wanted.
            if (!rollingBackOnError && !Objects.equals(v, getSQLFromEditor())) {
                // A null value yields "WHERE ".
                editor.setText(WHERE + (v != null ? v : "")); //$NON-NLS-1$
            }
            // Cleared on every run, so an error affects only one rewrite.
            rollingBackOnError = false;
        });
    }

    /**
     * @param term
     * @throws RuntimeException
     */
    private void setQualifierTermOnMatrix(XQualifierTerm term) {
        // The finally block resets the flag even when setQualifier throws.
        committing = true;
        try {
            matrix.setQualifier(term);
            update();
        }
        finally {
            committing = false;
        }
    }

    /**
     * Determine if the editing has changed from the current SQL.
     *
     * @return true if the editor sql differs from the current sql
     */
    protected boolean isDirty() {
        // The prefix is stripped in any letter case, so "where a=1" against "a=1" is clean.
        return !Objects.equals(currentSQL, getSQLFromEditor());
    }

    /**
     * Smash the current editor SQL and text and replace with last
     */
    protected void revert() {
        editor.setText(WHERE + currentSQL);
        update();
    }

    /**
     * Get the currently loaded SQL.
     * @return the current sql
     */
    public String getCurrentSQL() {
        return currentSQL;
    }

    /*
     * (non-Javadoc)
     * @see com.sytalin.dataimport.ui.internal.qualifier.QualifierPaneContainer.IQualifierPane#startDrag(java.awt.datatransfer.Transferable)
     */
    @Override
    public void startDrag(Transferable transferable) {
    }

    /*
     * (non-Javadoc)
     * @see com.sytalin.dataimport.ui.internal.qualifier.QualifierPaneContainer.IQualifierPane#endDrag()
     */
    @Override
    public void endDrag() {
    }

    /*
     * (non-Javadoc)
     * @see com.sytalin.dataimport.ui.internal.qualifier.QualifierPaneContainer.IQualifierPane#addFilterField(com.subx.general.data.core.api.IField)
     */
    @Override
    public void addFilterField(IField field) {
        // Inserts the bare field name at the caret, replacing any selection.
        editor.replaceSelection(field.getName());
    }
}
