/*
 * Builds a visual editor for a field-based query filter: a scrollable list of filter rows plus a
 * logic text field, both kept in step with an IQualifierBuilderController. Dragged data in the
 * FIELDS_FLAVOR format is checked by getFieldIfAllowed and turned into a new comparator term on
 * the controller, shown as a FilterComponent row. Controller callbacks are deferred with
 * InvokeLaterRunner and either just refresh the error state or rebuild every row from the
 * controller's terms. The logic error message is the shared state that blocks drops, colours the
 * logic label and fills the error label on each update() pass. Drag feedback needs startDrag and
 * endDrag to be called around a drag, and it reads the dragInProgress and highlightDrop flags in
 * the border and panel painters.
 */
package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.qualifier.InvalidQualifier;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.dataimport.ui.api.AdvancedConfigurationPanel;
import com.sytalin.dataimport.ui.internal.matrix.DataSourceTree;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.iapi.util.FontUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.util.PaintUtilities;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.progress.InvokeLaterRunner;
import com.subx.general.ui.iapi.widgets.TextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * A control for building a field-qualifier based on the fields in a datasource qualifier term.
 */
public class QualifierPane extends UpdatablePanel implements QualifierPaneContainer.IQualifierPane {
    /**
     * Taken from the look and feel, so it may be null if the current theme defines no such key; it
     * colours the error label and the logic section's label when there is an error.
     */
    public static final Color ERROR_FOREGROUND = UIManager.getColor("Label.errorForeground"); //$NON-NLS-1$
    /**
     * The one accent colour for drag feedback: the translucent drop tint, the drag border and the
     * focused logic field's border.
     */
    private static final Color HOVER_COLOR = Color.decode("#6cc551"); //$NON-NLS-1$

    protected QModelDocumentFrame frame;
    protected IQualifierBuilderController<IField> controller;
    /**
     * Set by startDrag only when the dragged data could be dropped here and cleared by endDrag;
     * FancyHighlightBorder reads it to decide whether to draw the accent frame.
     */
    protected boolean dragInProgress = false;
    /**
     * True while the cursor is over the filters panel carrying acceptable data; it is set in
     * canImport and cleared on drop or drag exit, and it drives both the tint and the thicker
     * border.
     */
    protected boolean highlightDrop = false;
    protected JScrollPane scrollPane;
    private UpdatablePanel filtersPanel;
    private TextField<String> filterLogicField;
    /**
     * Null or empty both mean no error (see hasLogicError); setFilterLogic stores an empty string
     * while the other paths store null.
     */
    private String logicErrorMessage;
    protected AdvancedConfigurationPanel logicConfigPanel;

    public QualifierPane(AggregationQualifierBuilderController builder, QModelDocumentFrame frame) {
        this.frame = frame;
        // Narrows the builder to the IField-typed controller interface that the rest of the class
        // uses.
        this.controller = ObjectUtilities.cast(builder);
        controller.addListener(new IQualifierBuilderController.Listener() {
            @Override
            public void qualifierUpdated(IQualifierBuilderController<?> sender) {
                // Deferred so that listener work runs later in the UI; a plain update only
                // refreshes the error message, while a rebuild request also recreates every filter
                // row.
                InvokeLaterRunner.invokeLater(QualifierPane.this, () -> updateQualifier(false));
            }

            @Override
            public void qualifierNeedsRebuild(IQualifierBuilderController<?> sender) {
                InvokeLaterRunner.invokeLater(QualifierPane.this, () -> updateQualifier(true));
            }
        });

        // hidemode 3 makes an invisible component take no space, so hiding logicConfigPanel
        // collapses its row completely.
        setLayout(new MigLayout("fill, hidemode 3", "", ""));

        filtersPanel = new UpdatablePanel(new MigLayout("insets 0", "[fill]")) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painted after the background but before the child rows, so the tint sits under
                // the filter rows rather than over them.
                if (highlightDrop) {
                    g.setColor((Color) PaintUtilities.setAlpha(HOVER_COLOR, 50));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                // With no rows, a grey hint is drawn centred in the empty area instead.
                if (getComponentCount() == 0) {
                    String text = Messages.getString("QualifierPane.DragSuggestion"); //$NON-NLS-1$
                    g.setColor(Color.GRAY);
                    g.setFont(UIManager.getFont("Label.font").deriveFont(13f)); //$NON-NLS-1$
                    FontMetrics fontMetrics = g.getFontMetrics();
                    int w = fontMetrics.stringWidth(text);
                    // Offset from the vertical centre to the baseline: half the line height minus
                    // the descent. For example, height 16 and descent 4 give h = 4, so in a
                    // 30-pixel panel the baseline is at y = 19.
                    int h = (fontMetrics.getHeight()) / 2 - fontMetrics.getDescent();
                    FontUtilities.setupAntialiasing(g, g.getFont());
                    // Clamped to 0 so that text wider than the panel starts at the left edge
                    // instead of at a negative x.
                    int x = Math.max(0, (getWidth() - w) / 2);
                    int y = getHeight() / 2 + h;
                    g.drawString(text, x, y);
                }
            }
        };


        // Request focus when the panel is clicked.
        filtersPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Lets a click on empty space take focus away from the logic field, which triggers
                // its focusLost border reset.
                filtersPanel.requestFocus();
            }
        });

        // Drag and drop support
        filtersPanel.setTransferHandler(new TransferHandler() {
            @Override
            public boolean importData(JComponent comp, Transferable t) {
                // Only the first field of the dragged list is used; returning false when it is not
                // allowed tells Swing the drop was rejected.
                return getFieldIfAllowed(t).map(field -> {
                    addFilterField(field);
                    return true;
                }).orElse(false);
            }

            @Override
            public boolean canImport(TransferSupport support) {
                // Swing calls canImport repeatedly during a drag, so the panel is repainted only
                // when the highlight state actually flips.
                boolean canImport = getFieldIfAllowed(support.getTransferable()).isPresent();
                if (highlightDrop != canImport) {
                    highlightDrop = canImport;
                    repaint();
                }
                return canImport;
            }
        });
        try {
            // setTransferHandler has installed a DropTarget here; this extra listener clears the
            // highlight on drop or exit, because canImport is not called at those moments.
            filtersPanel.getDropTarget().addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    highlightDrop = false;
                    repaint();
                }
                @Override
                public void dragExit(DropTargetEvent dte) {
                    highlightDrop = false;
                    repaint();
                }
            });
        } catch (TooManyListenersException e) {
            // Rethrown unchecked, so the pane fails to build rather than silently losing drop
            // feedback.
            throw new RuntimeException(e);
        }


        // Add a custom bordered scollpane that changes color when a drag operation is performed.
        scrollPane = new JScrollPane(filtersPanel);
        // The border keeps constant 2-pixel insets and draws a frame only during a drag or while
        // scrollbars show.
        scrollPane.setBorder(new FancyHighlightBorder(scrollPane, HOVER_COLOR, new EmptyBorder(2, 2, 2, 2)));
        // 30 pixels leaves room for the empty drop area; it is raised to 70 once at least one
        // filter row exists.
        scrollPane.setMinimumSize(new Dimension(200, 30));
        // Width is at least 200, preferably 575, and unbounded above; the pane takes all extra
        // space in both directions.
        add(scrollPane, "growx, pushx, growy, pushy, w 200:575:,wrap"); //$NON-NLS-1$

        UpdatablePanel logicPanel = new UpdatablePanel(new MigLayout("", "[][fill]"));

        filterLogicField = new TextField<>(new ValueAction<>(this::getFilterLogic, this::setFilterLogic), false);
        filterLogicField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateQueryAndUpdate();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                validateQueryAndUpdate();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                validateQueryAndUpdate();
            }
            private void validateQueryAndUpdate() {
                // Validates the text on every edit without committing it, so the error label
                // follows typing live; committing goes through setFilterLogic via the ValueAction.
                logicErrorMessage = controller.validateQualifier(filterLogicField.getText()).orElse(null);
                update();
            }
        });
        filterLogicField.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                // Restores the look-and-feel border; focusGained swaps in the accent line and
                // keeps the field's margin as inner padding so the text does not shift.
                filterLogicField.setBorder(UIManager.getBorder("TextField.border")); //$NON-NLS-1$
                filterLogicField.repaint();
            }
            @Override
            public void focusGained(FocusEvent e) {
                filterLogicField.setBorder(new CompoundBorder(new LineBorder(HOVER_COLOR), new EmptyBorder(filterLogicField.getMargin())));
                filterLogicField.repaint();
            }
        });
        logicPanel.add(filterLogicField, "gapx 8, growx, pushx,wrap"); //$NON-NLS-1$

        JLabel errorMessageLabel = new JLabel();
        errorMessageLabel.setForeground(ERROR_FOREGROUND);
        // A fixed 15-pixel height keeps the layout from jumping when an error message appears or
        // clears.
        logicPanel.add(errorMessageLabel, "gapx 8, growx, pushx, h 15!"); //$NON-NLS-1$

        logicConfigPanel = new AdvancedConfigurationPanel(logicPanel, Messages.getString("QualifierPane.LogicLabel"), Messages.getString("QualifierPane.LogicTip")); //$NON-NLS-1$ //$NON-NLS-2$
        logicConfigPanel.setCallback((c, flag) -> {
            if (flag) {
                // When the callback reports true, the splitter is rechecked so the logic section
                // gets enough room.
                updateSplitter();
            }
        });
        add(logicConfigPanel, "pushx, growx"); //$NON-NLS-1$

        // Runs on every update(): it syncs the error label and label colour, and shows the logic
        // section only when there is more than one term.
        addUpdatable(() -> {
            errorMessageLabel.setText(logicErrorMessage);
            logicConfigPanel.setLabelColor(StringUtilities.isNullorEmpty(logicErrorMessage)  ? null : ERROR_FOREGROUND);
            // With one term there is no logic to combine, so the section is hidden; at two terms
            // it appears and the divider may be pushed down.
            boolean visible = controller.getFieldTerms().size() > 1;
            if (visible != logicConfigPanel.isVisible()) {
                logicConfigPanel.setVisible(visible);
                if (visible) {
                    updateSplitter();
                }
            }
        });

        this.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Reacts only when the pane becomes displayable, rebuilding the rows from the
                // controller so a re-added pane shows the current terms.
                if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && isDisplayable()) {
                    updateQualifier(true);
                }
            }
        });

        // Initial state: the rows first, then the stored logic is validated so the error label and
        // drop gating are right before the first paint.
        resetFiltersPanel();
        logicErrorMessage = controller.validateQualifier(controller.getQueryFilterLogic()).orElse(null);
        update();
    }

    /**
     * Update the parent splitter when changing the contents of the pane in order to set a
     * new divider position.
     */
    protected void updateSplitter() {
        // The container is laid out immediately so its minimum height reflects the current rows
        // and logic section; the divider is then only ever moved down to that height, never up.
        Container parent = SwingUtilities.getAncestorOfClass(QualifierPaneContainer.class, this);
        if (parent != null) {
            parent.invalidate();
            parent.doLayout();

            int h = parent.getMinimumSize().height;

            JSplitPane splitter = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, this);
            if (splitter.getDividerLocation() < h) {
                splitter.setDividerLocation(h);
            }
        }
    }

    /**
     * A custom line border that highlights the interior border on a drag operation.
     */
    private class FancyHighlightBorder extends LineBorder {
        /**
         * Supplies the insets and the non-highlight painting; the line border only paints inside
         * these insets.
         */
        private EmptyBorder emptyBorder;
        private JScrollPane scrollPane;


        public FancyHighlightBorder(JScrollPane scrollPane, Color color, EmptyBorder innerBorder) {
            super(color, 1);
            this.emptyBorder = innerBorder;
            this.scrollPane = scrollPane;
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // The insets always come from the empty border, so changing line thickness between 1
            // and 2 never changes the layout; both fit within the 2-pixel padding.
            emptyBorder.getBorderInsets(c, insets);
            return insets;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (dragInProgress) {
                // thickness and lineColor are LineBorder's protected fields, changed before each
                // paint so one border instance shows all three states.
                thickness = highlightDrop ? 2 : 1;
                lineColor = HOVER_COLOR;
                super.paintBorder(c, g, x, y, width, height);
            } else if (scrollPane.getVerticalScrollBar().isShowing() || scrollPane.getHorizontalScrollBar().isShowing()) {
                thickness = 1;
                lineColor = Color.LIGHT_GRAY;
                super.paintBorder(c, g, x, y, width, height);
            } else {
                emptyBorder.paintBorder(c, g, x, y, width, height);
            }
        }
    }

    /**
     * Check if the current transferable corresponds to a field that can be added to the filters.
     * @param transferable  the transferable
     * @return an optional containing the field if we can add the filter field, or empty when we cannot.
     */
    protected Optional<IAggregationField> getFieldIfAllowed(Transferable transferable) {
        // Any drop is refused while the logic has an error; otherwise the first dragged field must
        // also be one of the controller's fields.
        if (canAddField() && transferable.isDataFlavorSupported(DataSourceTree.FIELDS_FLAVOR)) {
            try {
                // A flavor or IO failure falls through to the empty result, so bad transfer data
                // just reads as "not allowed".
                return Optional.ofNullable((FieldList) transferable.getTransferData(DataSourceTree.FIELDS_FLAVOR))
                        .map(f -> f.get(0))
                        .filter(this::canFilterBy);
            } catch (UnsupportedFlavorException | IOException e) {
            }
        }
        return Optional.empty();
    }

    @Override
    public void startDrag(Transferable transferable) {
        // The drag frame is only turned on for data this pane would accept, so unrelated drags
        // leave the border unchanged.
        if (getFieldIfAllowed(transferable).isPresent()) {
            dragInProgress = true;
            repaint();
        }
    }

    @Override
    public void endDrag() {
        if (dragInProgress) {
            dragInProgress = false;
            repaint();
        }
    }

    /**
     * Check if the given field may be used to qualify the query.
     * If the field appears in the controller then return true.
     *
     * @param field        the field
     * @return true    indicates we may add the field
     */
    protected boolean canFilterBy(IAggregationField field) {
        // Membership uses the list's contains, that is equals on the fields.
        return controller.getFields().contains(field);
    }

    /**
     * If we may freely add a field to the filters.
     * @return    true if we can add a field
     */
    protected boolean canAddField() {
        return !hasLogicError();
    }

    /**
     * True when the filter logic has an error.
     * In this case, we cannot add a field.
     *
     * @return true when there is an error
     */
    protected boolean hasLogicError() {
        // Treats null and empty alike, which matches the two different "no error" values stored by
        // the other methods.
        return (logicErrorMessage != null && logicErrorMessage.length() > 0);
    }

    /**
     * Set up the current filters panel based on the state of the
     * qualifier builder controller.
     */
    void resetFiltersPanel() {
        // Rows are rebuilt from scratch and numbered from 1 in the controller's term order.
        filtersPanel.removeAll();
        int i = 1;
        for (IQualifierFieldComparatorTerm<IField> term : controller.getFieldTerms()) {
            filtersPanel.add(new FilterComponent(this, i++, term, false), "growx, pushx, wrap"); //$NON-NLS-1$
        }

        // When there are filters, enlarge the minimum size to make room for them.
        if (i > 1) {
            scrollPane.setMinimumSize(new Dimension(200, 70));
        }
        update();
        revalidate();
        repaint();
    }

    protected void addFilterField() {
        // Adds the first available field, or tells the user when there are none to filter by.
        if (getFields().isEmpty()) {
            SOptionPane.showMessageDialog(this, Messages.getString("QualifierPane.NoFieldsMsg")); //$NON-NLS-1$
        } else {
            addFilterField(getFields().get(0));
        }
    }

    /**
     * Add a field to the filters panel based on the given field.
     * @param field
     */
    @Override
    public void addFilterField(IField field) {
        // Checked before adding, so it is true only for the first term, which is when the pane
        // needs a taller minimum and a splitter check.
        boolean first = controller.getFieldTerms().isEmpty();
        IQualifierFieldComparatorTerm<IField> filter = controller.getQualifierFactory().createFieldComparatorTerm(field);
        controller.addFieldTerm(filter);
        // The row number comes from the controller's position for the new term, so it matches the
        // numbering used by resetFiltersPanel.
        int index = controller.getFieldIndex(filter);
        FilterComponent comp = new FilterComponent(this, index, filter, true);
        filtersPanel.add(comp, "growx, pushx, wrap"); //$NON-NLS-1$
        if (first) {
            scrollPane.setMinimumSize(new Dimension(200, 70));
            updateSplitter();
        }
        revalidate();
        repaint();
        // Deferred until after revalidate has laid out the new row, so its bounds are valid when
        // scrolling it into view.
        SwingUtilities.invokeLater(() -> comp.scrollRectToVisible(comp.getBounds()));
    }

    /**
     * Remove the filter field from the panel.
     * @param component
     */
    protected void removeFilterField(FilterComponent component) {
        IQualifierFieldComparatorTerm<IField> filter = component.getFieldFilter();
        // The controller is updated before the row is removed, so the update() below sees the
        // reduced term count, for example hiding the logic section when it drops to one.
        controller.removeFieldTerm(filter);

        filtersPanel.remove(component);
        if (controller.getFieldTerms().isEmpty()) {
            // Keep the minimum size at room for a single row so the panel stays a drop target.
            scrollPane.setMinimumSize(new Dimension(200, 30));
        }
        revalidate();
        repaint();
        update();
    }

    /**
     * Update the filter logic string after editing the logic text field.
     * @param logicString   the new logic string
     */
    protected void setFilterLogic(String logicString) {
        // Commits the logic to the controller; a validation failure becomes the stored error
        // message, otherwise it becomes empty.
        logicErrorMessage = controller.setQueryFilterLogic(logicString).orElse("");
        update();
    }

    /**
     * Return the current filter logic string
     * @return      the logic
     */
    protected String getFilterLogic() {
        return controller.getQueryFilterLogic();
    }

    List<? extends IField> getFields() {
        return controller.getFields();
    }

    public IQualifierBuilderController<IField> getController() {
        return controller;
    }

    protected void updateQualifier(boolean rebuild) {
        XQualifierTerm qualifier = (XQualifierTerm) controller.getQualifier();
        // An invalid qualifier's reason becomes the error message, which also blocks new drops
        // until it is resolved.
        if (qualifier instanceof InvalidQualifier) {
            // Make sure to  update logic error message
            this.logicErrorMessage = ((InvalidQualifier)qualifier).getReason();
        } else {
            this.logicErrorMessage = null;
        }
        // If we need to rebuild it,
        if (rebuild) {
            resetFiltersPanel();
        }
        update();
    }

    /**
     * Regenerate the qualifier term from the current state of the filters and filter logic
     * and update the GUI.
     */
    public void fireUpdate() {
        // Rebuilds the query from the current rows and logic; any error it reports is stored, and
        // null clears it.
        logicErrorMessage = controller.regenerateQuery().orElse(null);
        update();
    }

    public QModelDocumentFrame getModelFrame() {
        return frame;
    }
}
