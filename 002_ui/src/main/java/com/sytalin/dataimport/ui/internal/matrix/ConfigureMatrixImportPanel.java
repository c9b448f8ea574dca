package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.dataimport.ui.internal.qualifier.AggregationQualifierBuilderController;
import com.sytalin.dataimport.ui.internal.qualifier.QualifierPaneContainer;
import com.sytalin.dataimport.ui.internal.source.EditDataSourcePane;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.iapi.component.AbstractActionComponent;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.change.NotifyChange;
import com.subx.general.core.api.change.ValueChange;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.change.SingletonAfterChange;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.data.core.api.IField;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.context.IActionContextParent;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.swing.IconRolloverButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.Transferable;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import net.miginfocom.swing.MigLayout;

/**
 * A panel allowing the user to configure the new matrix.
 */
public class ConfigureMatrixImportPanel extends AbstractActionComponent implements IUpdatable {
    public static final String CURRENT_EDITOR = "CurrentEditor";
    
    public static class NoBorderSplitPane extends JSplitPane {
        public NoBorderSplitPane(int newOrientation) {
            super(newOrientation);
        }
        
        /**
         * Installing a new UI delegate reinstalls the look-and-feel borders, so they are cleared
         * again here on every look-and-feel change. The cast assumes the installed UI extends
         * BasicSplitPaneUI and throws ClassCastException otherwise.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            // The divider belongs to the UI delegate and is recreated with it, so its border has
            // to be reset after every super.updateUI(), not just once.
            setBorder(UIUtilities.NO_BORDER);
            ((BasicSplitPaneUI)getUI()).getDivider().setBorder(UIUtilities.NO_BORDER);
        }
    }
    
    /**
     * Whether category tiles had to be hidden to perform this configuration.
     */
    private boolean categoryTilesHidden = false;

    /**
     * The parent
     */
    private DataImportMatrixViewUI parent;
    
    /**
     * The DataSource with descriptors to see/configure.
     */
    private IAggregatedDataSource dataSource;
    
    /**
     * The matrix we are configuring.
     */
    private QInternalAggregationMatrix matrix;
    
    /**
     * The icon of the done button.
     */
    private WarningIconGenerator iconGenerator;
    
    /**
     * The done button.
     */
    private JButton doneButton;
    
    /**
     * The tree to pick descriptors to add
     */
    protected DataImportTreeComponent treeComponent;

    /**
     * The drop components.
     */
    protected DataImportMatrixConfigurationComponent configurator;

    /**
     * The pane to edit filter qualifiers.
     */
    protected QualifierPaneContainer qualifierPane;

    /**
     * Listens to changes in its hierarchy visibility.
     */
    private HierarchyListener visibilityListener;
    
    /**
     * Listens to changes in the include all rows property of the matrix.
     */
    private QAggregationMatrix.Listener allRowsListener;

    /**
     * Listens to changes in the matrix import options.
     */
    private ImportOptions.Listener optionsListener;
    
    /**
     * Creates the panel.
     * 
     * @param parent the parent creating panel.
     * @param dataSource the data source we are configuring.
     */
    public ConfigureMatrixImportPanel(DataImportMatrixViewUI parent, IAggregatedDataSource dataSource) {
        // The tree, filter and drop components are all created before the drag callbacks are set,
        // because dragStarted and dragEnded use configurator and qualifierPane.
        setLayout(new BorderLayout());
        
        this.parent = parent;
        this.dataSource = dataSource;
        this.matrix = parent.getDocumentView().getMatrix().getInterface(QInternalAggregationMatrix.class);
        setContextParent(parent.getModelFrame());
        
        JSplitPane horizontalSplit = new NoBorderSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        horizontalSplit.setLeftComponent(createTreeComponent());
        
        JSplitPane verticalSplit = new NoBorderSplitPane(JSplitPane.VERTICAL_SPLIT);
        verticalSplit.setLeftComponent(createFilterComponent());
        verticalSplit.setRightComponent(createMatrixDropComponent());
        horizontalSplit.setRightComponent(verticalSplit);
        
        // drags can now start from the tree control.
        treeComponent.setDragCallbacks(this::dragStarted, this::dragEnded);
        
        add(horizontalSplit);
        
        // Listeners are only created here; nothing is registered until activate().
        createListeners();
    }

    /**
     * Called when a drag in the tree begins.
     * Allow drop components to update.
     * @param transferable the dragged data
     */
    private void dragStarted(Transferable transferable) {
        configurator.startDrag(transferable);
        qualifierPane.startDrag(transferable);
    }
    
    /**
     * Called when a drag in the tree ends.
     */
    private void dragEnded() {
        configurator.endDrag();
        qualifierPane.endDrag();
    }
    
    /**
     * Create the listeners for various events
     */
    private void createListeners() {
        // this listener is to make sure if something changes in a model underneath us, that all
        // components that need to update will do so.
        visibilityListener = new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // The change flags are a bit mask, so SHOWING_CHANGED is tested with a bitwise
                // AND. Components are refreshed only when this panel becomes visible, not when it
                // is hidden.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (isShowing()) {
                        updateComponents(e.getComponent());
                    }
                }
            }
            // The walk stops at the first IUpdatable on each branch and does not visit its
            // children, so that component has to update its own children.
            private void updateComponents(Component component) {
                if (component instanceof IUpdatable) {
                    ((IUpdatable)component).update();
                }
                else if (component instanceof Container) {
                    for (Component c : ((Container)component).getComponents()) {
                        updateComponents(c);
                    }
                }
            }
        };
        this.allRowsListener = new QAggregationMatrix.Listener() {
            @Override
            public void includeAllRowsChanged(QAggregationMatrix matrix, boolean includeAllRows) {
                QDataItemCategory dataCat = matrix.getDataItemCategory();
                // The projection may still be null, so the descriptor row is left untouched until
                // one exists.
                if (dataCat != null && parent.getProjection() != null) {
                    // The new visibility is the inverse of includeAllRows. For example, turning
                    // include-all-rows on hides the "Summarization Method" row.
                    ValueChange.post(includeAllRows, !includeAllRows,
                            v -> parent.getProjection().setItemDescriptorVisible(dataCat.getCategory(), 
                                    "Summarization Method", v));
                }
            }
        };
        this.optionsListener = new ImportOptions.Listener() {
            @Override
            public void importOptionChanged(ImportOptions sender, boolean needsUpdate) {
                NotifyChange.post(ConfigureMatrixImportPanel.this::repaint);
            }
        };
    }
    
    /**
     * Wires the listeners and sub components.
     */
    public void activate() {
        // activate and deactivate must be called in pairs. Calling activate twice adds the
        // hierarchy and matrix listeners twice.
        configurator.wire(parent.getProjection(), parent);
        addHierarchyListener(visibilityListener);
        matrix.addListener(allRowsListener);
        matrix.getImportOptions().addListener(optionsListener);
        treeComponent.activate();
        qualifierPane.activate();
    }
    
    public void deactivate() {
        // This tears down in the exact reverse order of activate, so the configurator is unwired
        // last.
        qualifierPane.deactivate();
        treeComponent.deactivate();
        matrix.getImportOptions().removeListener(optionsListener);
        matrix.removeListener(allRowsListener);
        removeHierarchyListener(visibilityListener);
        configurator.unwire();
    }

    protected IAggregatedDataSource getDataSource() {
        return dataSource;
    }

    /**
     * @return a ui component to display the tree.
     */
    private JComponent createTreeComponent() {
        treeComponent = new DataImportTreeComponent(dataSource, this, parent.getModelFrame());
        return treeComponent;
    }
    
    /**
     * @return the filter qualifier panel.
     */
    private JComponent createFilterComponent() {
        AggregationQualifierBuilderController controller = 
                new AggregationQualifierBuilderController(parent, dataSource, matrix, new QualifierTermFactory());
        
        qualifierPane = new QualifierPaneContainer(controller, parent.getModelFrame(), matrix);
        qualifierPane.setBorder(new LineBorder(Color.GRAY, 1));;
        return qualifierPane;
    }

    /**
     * @return the panel where we can drop descriptors to configure the matrix.
     */
    private JComponent createMatrixDropComponent() {
        JPanel panel = new JPanel(new MigLayout());
        panel.setBorder(new LineBorder(Color.GRAY, 1));
        
        // just add the spreadsheet
        configurator = new DataImportMatrixConfigurationComponent();
        
        panel.add(configurator, "push, grow");
        
        // add a 'next' button to the configurator.
        iconGenerator = new WarningIconGenerator(
                com.sytalin.dataimport.ui.internal.Images.instance().getIcon("DataImportDone_24.png"), 
                this::updateDoneButtonTooltip,
                parent.getMatrix());
        doneButton = 
            new IconRolloverButton(
                    new SimpleAction(
                            iconGenerator.getDecoratedIcon(),
                            this::done));
        // The decorator argument is ignored, so passing null just installs the initial tooltip.
        updateDoneButtonTooltip(null);    // also sets a normal tooltip if necessary.
        doneButton.setRolloverEnabled(true);
        configurator.addActionButton(doneButton, true);
        
        return panel;
    }

    /**
     * Listens to changes in the matrix warning. Updates the tooltip on the done button.
     */
    private void updateDoneButtonTooltip(IIconDecorator iconDecorator) {
        SingletonAfterChange.post(() -> {
            // iconGenerator gets this callback before doneButton is assigned, so the callback can
            // run while doneButton is still null. In that case it does nothing.
            if (parent != null && parent.getMatrix() != null && doneButton != null) {
                String warning = parent.getMatrix().getWarningMessage();
                String standardTip = Messages.getString("ConfigureMatrixImportPanel.DoneTooltip"); //$NON-NLS-1$

                // The warning is passed as a MessageFormat argument, not as the pattern, so braces
                // or quotes in it are not interpreted. The html wrapper lets Swing render the
                // warning as HTML.
                doneButton.setToolTipText(warning == null ? standardTip : MessageFormat.format("<html>{0}</html>", warning)); //$NON-NLS-1$
                doneButton.repaint();
            }
        }, false, this);
    }

    /**
     * Make the summarization method item descriptor visible/invisible. We control this via the
     * matrix import options.
     * @param visible whether the summ method row should be visible.
     */
    protected void setSummarizerDescriptorVisible(boolean visible) {
        QDataItemCategory dataCat = matrix.getDataItemCategory();
        // When include-all-rows is on, the row stays hidden whatever is requested. This matches
        // allRowsListener and addDataItems.
        if (dataCat != null && !matrix.isIncludeAllRows()) {
            parent.getProjection().setItemDescriptorVisible(dataCat.getCategory(), 
                    "Summarization Method", visible);
        }
    }

    /**
     * Initializes the start of configuration.
     */
    public void beginConfiguration() {
        // Remember the original setting so endConfiguration restores tile hiding only if this
        // method turned it off.
        categoryTilesHidden = parent.getProjection().isHideCategoryTiles();
        if (categoryTilesHidden) {
            CurrentSession.performInsecurely(() -> {
                parent.getProjection().setHideCategoryTiles(false);
            });
        }
        // Category tiles are made visible before the matrix enters configuration. endConfiguration
        // undoes the steps in reverse order.
        parent.getMatrix().beginConfiguration();
        setSummarizerDescriptorVisible(true);
        // An invalid configuration here means no hierarchy is defined yet, so the options panel is
        // opened straight away.
        if (!parent.getMatrix().hasValidConfiguration()) {
            // we start in configure mode with no defined hierarchy -
            // open the options panel now.
            treeComponent.openOptionsPanel();
        }
    }

    /**
     * Undoes the initial configuration of the matrix.
     */
    public void endConfiguration() {
        // Reverse order of beginConfiguration: hide the summarizer row, restore tile hiding, then
        // end the matrix configuration.
        setSummarizerDescriptorVisible(false);
        if (categoryTilesHidden) {
            CurrentSession.performInsecurely(() -> {
                parent.getProjection().setHideCategoryTiles(true);
            });
        }
        parent.getMatrix().endConfiguration();
    }

    /**
     * Call when done configuring.
     */
    public void done() {
        parent.doneWithConfiguration();
    }

    @Override
    public void willLoseCurrent(IActionContextParent parent) {}

    @Override
    public void didGainCurrent(IActionContextParent parent) {}

    @Override
    public <T> T getInterface(Class<T> clazz) {
        return AdaptableUtilities.defaultGetInterface(this, clazz);
    }

    @Override
    public Set<Class<?>> getAllInterfaces() {
        return AdaptableUtilities.defaultGetAllInterfaces(this);
    }
    
    /**
     * Called to edit the current data source.
     */
    protected void edit() {
        if (canEdit()) {
            EditDataSourcePane.showEditDataSourceConfigurationPane(
                    parent.getComponent(), parent.getModelFrame(), parent.getDocumentView().getMatrix(),
                    dataSource, (ds, singleMatrix) -> {
                        XAggregatedDataSourceManager manager = 
                                XAggregatedDataSourceManager.cFactory.getManager(matrix.getMatrix().getModel());
                        // The same instance means the existing source was edited in place. Any
                        // other instance is registered as a new source.
                        if (ds == dataSource)
                            ds = manager.updateDataSource(ds);
                        else
                            ds = manager.addDataSource(ds);
                        // Keep the old source, because the references to be moved to the new one
                        // are looked up by the old source.
                        IAggregatedDataSource old = dataSource;
                        ValueChange.post(dataSource, ds, v -> dataSource = v);
                        MatrixMisconfigurationPane.Option option = MatrixMisconfigurationPane.Option.NONE;
                        if (parent.getDataSource() != null) {
                            MatrixValidator validator = MatrixValidator.getMatrixValidator(parent.getModelFrame());
                            option = validator.validateNewDataSource(parent.getMatrix(), dataSource, singleMatrix);
                            // Throwing OperationCanceledException aborts the rest of this
                            // callback, so no matrix is switched to the new source.
                            if (option == MatrixMisconfigurationPane.Option.CANCEL)
                                throw new OperationCanceledException();
                        }
                        if (!singleMatrix) {
                            boolean remove = option == MatrixMisconfigurationPane.Option.REMOVE;
                            // Updates for the old source are suppressed while every matrix that
                            // refers to it is switched over.
                            manager.performWithSuppressedUpdatesForDataSource(old, () -> {
                                // for all references, change the data source of the matrix.
                                for (QAggregationMatrix am : manager.getReferences(old)) {
                                    // The current matrix is skipped in the loop and switched
                                    // through parent.setDataSource instead.
                                    if (am.getMatrix() != matrix.getMatrix())
                                        am.setDataSource(dataSource, remove);
                                }
                                // for the current matrix, we do allow the remove handled above to apply.
                                parent.setDataSource(dataSource, remove);
                            });
                        } else {
                            // just one to update.
                            parent.setDataSource(dataSource, option == MatrixMisconfigurationPane.Option.REMOVE);
                        }
                        // the qualifier fields may have changed.  Udate the qualifier task pane.
                        qualifierPane.update();
        });
        }
    }
    
    /**
     * @return the internal aggregation matrix.
     */
    public QInternalAggregationMatrix getAggregationMatrix() {
        return matrix;
    }
    
    /**
     * Add qualifiers from the fields in the parameter list.
     * @param fields list of fields to add to the qualifier panel.
     */
    public void addQualifiersFromFields(List<? extends IField> fields) {
        for (IField fld : fields) {
            qualifierPane.addFilterField(fld);
        }
    }
    
    /**
     * @return whether the refresh operation is currently enabled.
     */
    public boolean canRefresh() {
        // Refresh needs three things: a data source, a source that supports refreshing, and the
        // cCanUpdate permission on this matrix.
        return dataSource != null && dataSource.canRefresh() &&
                QAggregationMatrix.cCanUpdate.checkPermission(matrix.getMatrix(), null); 
    }
    
    /**
     * @return whether the edit operation is currently enabled.
     */
    public boolean canEdit() {
        return dataSource != null && dataSource.canModify();
    }
    
    @Override
    public void update() {
        // update() may be called before the constructor has created the tree.
        if (treeComponent != null)
            treeComponent.update();
    }
    
        /**
         * @return a list of all summarizers common to all of the passed in fields.
         */
    private List<ISummarizer.Factory<?>> getAvailableSummarizersFrom(List<IAggregationField> fields) {
        // Only summarizers that every field offers survive the intersection.
        return fields.stream()
                .map(IAggregationField::getAvailableSummarizers)
                .collect(CollectionUtilities.intersection());
    }

    /**
     * @return whether we can add an item descriptor from the fields passed in.
     */
    public boolean canAddItemDescriptor(List<IAggregationField> fields) {
        // An empty field list returns false before the summarizer intersection is computed.
        return !fields.isEmpty() &&
                matrix.getQuantizedCategories().stream()
                    .map(QuantizedCategory.class::cast)
                    .filter(qc -> qc.getSecondaryQuantizedFields().isEmpty())   // only primary categories
                    .count() > (matrix.isIncludeAllRows() ? 1 : 0) &&   // we cannot add descriptors when include all rows is on unless it is the datacategory
                 !getAvailableSummarizersFrom(fields).isEmpty();
    }

    /**
     * Makes an item descriptor from the field.
     */
    public void makeItemDescriptor(List<IAggregationField> fields) {
        
        // Candidate targets are categories of this matrix's own data source, excluding the data
        // source row category.
        List<QQuantizedCategory> cats = matrix.getQuantizedCategories().stream()
                .filter(qc -> qc.getDataSource() == matrix.getDataSource())     // only within this data source
                .filter(qc -> !(qc.getQuantizedField().getField() instanceof IAggregationRowField)) // and neither the data source row
                .collect(Collectors.toList());
        List<ISummarizer.Factory<?>> summarizers = getAvailableSummarizersFrom(fields);
        // Precondition: fields is non-empty and the summarizer intersection is non-empty, as
        // canAddItemDescriptor checks. Otherwise get(0) throws.
        ISummarizer.Factory<?> defaultSummarizer = fields.get(0).getDefaultSummarizer();
        if (!summarizers.contains(defaultSummarizer)) {
            // If the first field's default summarizer is not common to all fields, the first
            // common summarizer is used instead.
            defaultSummarizer = summarizers.get(0);
        }
        ImportDescriptorSetupPanel.DescriptorInfo info = 
                ImportDescriptorSetupPanel.configureDescriptorForInitialDrop(this, fields.get(0),
                        cats, summarizers, defaultSummarizer);
        if (info != null) {
            QQuantizedCategory cat = info.category;
            ISummarizer prototypeSummarizer = info.prototypeSummarizer;
            List<SummarizedField> descriptorFields = 
                    fields.stream()
                        .map(f -> new SummarizedField(f, prototypeSummarizer.clone()))
                        .collect(Collectors.toList());
            
            // we need to pre-check for items with the same name. That way the error always comes
            // before the progress dialog, if we did it in the VoidOperation below, it would wait
            // until the processing was done.
            for (SummarizedField sf : descriptorFields) {
                // Names are compared ignoring case. The first clash aborts the whole drop, so no
                // descriptor is added.
                if (cat.getCategory().getDescriptors().stream()
                        .anyMatch(d -> d.equalsIgnoreCase(sf.getLabel()))) {
                    SOptionPane.showMessageDialog(parent.getModelFrame().getFrame(), 
                            MessageFormat.format(Messages.getString("ConfigureMatrixImportPanel.1"), //$NON-NLS-1$
                            		sf.getLabel(), cat.getCategory().getName()), 
                            Messages.getString("ConfigureMatrixImportPanel.2"), //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // may take some time - show a progress - the actual work is all done for us by the operationCategory.
            AsyncUtilities.run(parent.getModelFrame().getFrame(), 
                    Messages.getString("ConfigureMatrixImportPanel.ImportDescriptorsProgressMsg"),  //$NON-NLS-1$
                    VoidAsyncTask.create(() -> parent.getModelFrame().perform(
                            fields.size() > 1 ? Messages.getString("ConfigureMatrixImportPanel.ImportDescriptorsUndoName") 
                                    : Messages.getString("ConfigureMatrixImportPanel.ImportDescriptorUndoName"),  //$NON-NLS-1$
                            (VoidOperation) () -> descriptorFields.forEach(cat::addItemDescriptorField))));
        }
    }

    /**
     * @return whether dataItems can be added from the fields.
     */
    public boolean canAddDataItems(List<IAggregationField> fields) {
        // Empty lists and lists containing a row field are rejected.
        return !fields.isEmpty() && !fields.stream().anyMatch(f -> f instanceof IAggregationRowField);
    }

    /**
     * Add the dragged in fields into the data item category.
     * @param fields the fields to add to the data item category.
     */
    public void addDataItems(List<IAggregationField> fields) {
        String message = 
            fields.size() > 1 ? Messages.getString("ConfigureMatrixImportPanel.AddDataItems")  //$NON-NLS-1$
                              : Messages.getString("ConfigureMatrixImportPanel.AddDataItem");  //$NON-NLS-1$
        AsyncUtilities.runOperation(this, message, configurator, (VoidOperation) () -> {            
            QInternalFullProjection projection = configurator.getProjection();
            List<SummarizedField> sfields = new ArrayList<>();
            for (IAggregationField field : fields) {
                // Each field gets a fresh summarizer from its own default factory, so no
                // summarizer instance is shared.
                ISummarizer summarizer = field.getDefaultSummarizer().create();
                sfields.add(new SummarizedField(field, summarizer));
            }
            QDataItemCategory dataItemCat = matrix.getDataItemCategory();
            List<QDataItem> dataItems;
            // The first data items create the data item category. Later ones are appended at its
            // end, at index getChildCount().
            if (dataItemCat == null) {
                dataItemCat = matrix.createDataItemCategory(sfields);
                dataItems = dataItemCat.getDataItems(matrix);
            }
            else {
                dataItems = dataItemCat.addDataItems(dataItemCat.getCategory().getChildCount(), sfields);
            }
            // Same rule as allRowsListener: the summarization row is shown only while
            // include-all-rows is off.
            projection.setItemDescriptorVisible(dataItemCat.getCategory(), "Summarization Method", 
                    !matrix.isIncludeAllRows());
            
            for (QDataItem item : dataItems) {
                AggregationUtils.formatDataItem(parent.getDocumentView().getProjection(), item);
            }
            // Selects the first new item, then extends the selection to the last one. This assumes
            // at least one data item was returned.
            configurator.getMatrixGrid().selectNode(dataItems.get(0).getItem(), false, true);
            if (dataItems.size() > 1)
                configurator.getMatrixGrid().selectNode(dataItems.get(dataItems.size()-1).getItem(), true, true);
        });
    }

    /**
     * This can be called to notify this dialog that the data source has changed out from
     * underneath us. In this case we just communicate the new data source around.
     */
    public void updateDataSource(IAggregatedDataSource source) {
        // if the passed in data source is a new data source for the same element, 
        // we just update who we are talking to.  Let the new guy worry about what to
        // do with the descriptors he had to the old guy.
        if (dataSource != source)
            ValueChange.post(dataSource, source, s -> dataSource = s);
        // The tree is checked separately from the field, because the tree can still hold the old
        // source even when this panel already has the new one.
        if (treeComponent.getDataSource() != source)
            treeComponent.setDataSource(source);
    }
}
