/*
 * Hosts the filter editor for an aggregation matrix and reshapes it when the matrix's data source
 * changes kind. activate registers a matrix listener and builds the UI, while deactivate
 * unregisters it and empties the panel, so the two are meant to be paired. For SQL data sources, a
 * card layout holds both the QualifierPane and an SQLQualifierPane with a link-style button to
 * switch between them; for other sources only the QualifierPane is shown. Data source changes post
 * rebuild actions through Change.post, together with a rebuild back to the old source. Drag and
 * add-field calls are forwarded to whichever pane is selected.
 */
package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The UI container that selects between the GUI qualifier panel and the SQL qualifier panel
 * based on the current type of datasource.
 */
public class QualifierPaneContainer extends UpdatablePanel {
    /**
     * Link-blue text colour for the switch button.
     */
    public static final Color DEFAULT_LABEL_COLOR = Color.decode("#2074F1"); //$NON-NLS-1$
    /**
     * Card names used by both cardLayout.show calls and the pane toggle.
     */
    private static final String QUALIFIER = "Qualifier"; //$NON-NLS-1$
    private static final String SQL = "SQL"; //$NON-NLS-1$

    private QualifierPane qualifierPane;
    private SQLQualifierPane sqlQualifierPane;
    private JButton switchButton;
    /**
     * The pane that receives forwarded drag and add-field calls; it stays null until the first
     * rebuild.
     */
    private IQualifierPane selectedPane;
    private JPanel swapPanel;
    private CardLayout cardLayout;
    protected AggregationQualifierBuilderController controller;
    /**
     * The last known source, compared in willSetDataSource to decide whether to rebuild and
     * updated in didSetDataSource.
     */
    private IAggregatedDataSource dataSource;
    private QInternalAggregationMatrix matrix;
    private QModelDocumentFrame modelFrame;
    /**
     * Set when a source change is announced and cleared once it completes; the posted rebuild to
     * the old source runs only while this is still set.
     */
    private boolean needsRollingBack = false;

    private QAggregationMatrix.Listener matrixListener = new QAggregationMatrix.Listener() {
        @Override
        public void willSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource newSource) {
            // When we get the pre-source set signal, we rebuild the panes unless
            // both new and old sources are of the same class.
            needsRollingBack = true;
            IAggregatedDataSource oldSource = dataSource;
            // Layout depends only on the source type, so two sources of the same class, such as
            // two SQL sources, need no rebuild; a null on either side always forces one.
            if (newSource == null || dataSource == null || newSource.getClass() != dataSource.getClass()) {
                Change.post(
                    () -> UIUtilities.invokeInEventDispatchThread(
                        QualifierPaneContainer.this, () -> rebuild(newSource)),
                    () -> {
                        if (QualifierPaneContainer.this.needsRollingBack) {
                            UIUtilities.invokeInEventDispatchThread(
                                QualifierPaneContainer.this, () -> rebuild(oldSource));
                        }
                    });
            }
        }

        @Override
        public void didSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource oldSource, IAggregatedDataSource newSource) {
            needsRollingBack = false;
            // Make sure to update the source.
            ValueChange.post(dataSource, newSource, v -> dataSource = v);
            // If needs rebuild of panes
            if (newSource == null || oldSource == null || newSource.getClass() != oldSource.getClass()) {
                Change.post(null /* Rollback was set up during the willSetDataSource */, () -> {
                    UIUtilities.invokeInEventDispatchThread(
                        QualifierPaneContainer.this, () -> rebuild(oldSource));
                });
            }
        }

        @Override
        public void qualifierTermDidChange(QAggregationMatrix sender, XQualifierTerm oldValue, XQualifierTerm newValue) {
            if (sqlQualifierPane != null) {
                // Keeps the SQL editor text in line with the matrix whenever its qualifier term
                // changes.
                sqlQualifierPane.setSQLFromMatrix();
            }
        }
    };

    public QualifierPaneContainer(AggregationQualifierBuilderController builder, QModelDocumentFrame frame, QInternalAggregationMatrix matrix) {
        super(new BorderLayout());
        this.controller = builder;
        this.modelFrame = frame;
        this.matrix = matrix;
        // Only the starting source is recorded here; nothing listens to the matrix until activate
        // is called.
        dataSource = matrix.getDataSource();
    }

    /**
     * Called when we make the dataimport ui visible so we start listening to matrix changes.
     */
    public void activate() {
        matrix.addListener(matrixListener);
        rebuild(dataSource);
    }

    /**
     * Called when we make the dataimport ui not visible so we stop listening to change.
     */
    public void deactivate() {
        matrix.removeListener(matrixListener);
        clear();
    }

    /**
     * Drops the SQL pane and the button but keeps qualifierPane, so its rows and controller
     * listener survive across rebuilds.
     */
    protected void clear() {
        if (swapPanel != null) {
            // Empties the card panel first, detaching both panes from the old layout before
            // removeAll clears this container.
            swapPanel.removeAll();
        }
        removeAll();
        sqlQualifierPane = null;
        switchButton = null;
        swapPanel = null;
    }

    protected void rebuild(IAggregatedDataSource dataSource) {
        clear();
        // Only create the qualifier pane if necessary.
        if (qualifierPane == null) {
            // Created once and reused, so its controller listener is registered only one time.
            qualifierPane = new QualifierPane(controller, modelFrame);
        }
        if (dataSource instanceof XSQLAggregatedDataSource) {
            sqlQualifierPane = new SQLQualifierPane(controller, modelFrame, matrix);


            // The literal text is only the initial label; updateAction replaces the name and
            // tooltip with localized text depending on which pane is selected.
            switchButton = new JButton(new SimpleAction("Edit SQL >>", this::switchQualifierPane) { //$NON-NLS-1$
                @Override
                protected void updateAction() {
                    if (Objects.equals(selectedPane, qualifierPane)) {
                        setName(Messages.getString("QualifierPaneContainer.EditSQLButton")); //$NON-NLS-1$
                        setTooltip(Messages.getString("QualifierPaneContainer.EditSQLButtonTip")); //$NON-NLS-1$
                    } else {
                        setName(Messages.getString("QualifierPaneContainer.FilterNavButton")); //$NON-NLS-1$
                        setTooltip(Messages.getString("QualifierPaneContainer.FilterNavButtonTip")); //$NON-NLS-1$
                    }
                    super.updateAction();
                }
            });
            switchButton.setContentAreaFilled(false);
            switchButton.setFocusable(false);
            switchButton.setRolloverEnabled(true);
            switchButton.setBorder(null);
            Font font = UIManager.getFont("Label.font"); //$NON-NLS-1$
            switchButton.setFont(font.deriveFont(Font.BOLD, 14));
            switchButton.setForeground(DEFAULT_LABEL_COLOR);
            switchButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            swapPanel = new JPanel();
            swapPanel.setBorder(new EmptyBorder(0, 8,	0, 8));
            cardLayout =  new CardLayout();
            swapPanel.setLayout(cardLayout);
            swapPanel.add(qualifierPane, QUALIFIER);
            swapPanel.add(sqlQualifierPane, SQL);

            add(swapPanel, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new MigLayout("insets 8"));
            buttonPanel.add(switchButton, "pushx, alignx right");
            add(buttonPanel, BorderLayout.NORTH);

            // Start with the appropriate pane
            if (matrix.getQualifier() instanceof XSQLQualifierTerm) {
                cardLayout.show(swapPanel, SQL);
                sqlQualifierPane.willShow();
                selectedPane = sqlQualifierPane;
            } else {
                cardLayout.show(swapPanel, QUALIFIER);
                selectedPane = qualifierPane;
            }
        } else {
            // Non SQL case.
            selectedPane = qualifierPane;
            // Without SQL there is no card panel or button, and qualifierPane fills the whole
            // container.
            add(qualifierPane, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }


    /**
     * Switch between the qualifier and SQL pane.
     */
    protected void switchQualifierPane() {
        // Toggles to the card not currently selected.
        String newPane = Objects.equals(selectedPane, qualifierPane) ? SQL : QUALIFIER;
        if (Objects.equals(newPane, QUALIFIER)) {
            // Ask for confirmation before discarding the edited SQL.
            if (!Objects.equals(
                    XSQLQualifierTerm.getSQL((XQualifierTerm) controller.getQualifier(), (XSQLAggregatedDataSource)dataSource),
                    sqlQualifierPane.getSQLFromEditor())) {
                int option = SOptionPane.showConfirmDialog(this, Messages.getString("QualifierPaneContainer.DiscardWarningMsg"), Messages.getString("QualifierPaneContainer.DiscardWarningTitle"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
                // Only an explicit No keeps the SQL pane; Yes or closing the dialog goes on to
                // discard the edits.
                if (option == JOptionPane.NO_OPTION) {
                    return;
                }
                // Put the builder's qualifier back on the matrix.
                controller.setQualifierOnMatrix((XQualifierTerm) controller.getQualifier());
            }
        } else if (Objects.equals(newPane, SQL)) {
            sqlQualifierPane.willShow();
        }
        // The selection is changed before update() runs, so the button label reflects the new
        // pane.
        selectedPane = Objects.equals(newPane, QUALIFIER) ? qualifierPane : sqlQualifierPane;
        cardLayout.show(swapPanel, newPane);
        update();
    }

    public void startDrag(Transferable transferable) {
        selectedPane.startDrag(transferable);
    }

    public void endDrag() {
        selectedPane.endDrag();
    }

    public void addFilterField(IField fld) {
        selectedPane.addFilterField(fld);
    }

    /**
     * The shared operations the container forwards, implemented by both QualifierPane and
     * SQLQualifierPane.
     */
    interface IQualifierPane extends IUpdatable {
        void startDrag(Transferable transferable);
        void endDrag();
        void addFilterField(IField field);
    }
}
