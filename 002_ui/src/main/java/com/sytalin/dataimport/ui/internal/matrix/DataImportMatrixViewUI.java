/*
 * Extends the modeling matrix view with a data-import configuration mode and with action buttons
 * that depend on the matrix's data source. A listener on the aggregation matrix adds the configure
 * and refresh buttons when a source appears and removes them when the source is cleared. Extension
 * buttons from the button manager are requested on every add pass and are removed only together
 * with the configure button. Entering or leaving configuration goes through a forward/back change
 * that swaps the tab's contents between the configuration panel and the splitter on the event
 * thread. A save listener ends configuration before a save and begins it again afterwards, so
 * documentWillSave and documentDidSave work as a pair.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.view.QProjectedView;
import com.sytalin.ui.api.QApplicationUI;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.api.view.QTabView;
import com.sytalin.ui.internal.general.TabView;
import com.sytalin.ui.internal.spreadsheet.ModelingMatrixViewUI;
import com.subx.document.core.api.XDocument;
import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.change.ForwardBackChange;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.iapi.change.AfterChange;
import com.subx.general.core.iapi.change.SingletonAfterChange;
import com.subx.general.core.iapi.preferences.SubxLabsPreferences;
import com.subx.general.ui.api.IEditor;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.swing.IconRolloverButton;

import java.text.DateFormat;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class DataImportMatrixViewUI extends ModelingMatrixViewUI {
    private ConfigureMatrixImportPanel configurationPanel;
    private JButton configureButton;
    private JButton updateButton;
    private WarningIconGenerator iconGenerator;
    private DataImportMatrixUIButtonManager buttonManager;

    /**
     * Kept in a field so that wiring and unwiring both pass this same instance to
     * WeakReferenceListener.create.
     */
    private QAggregationMatrix.Listener dataMatrixListener = new QAggregationMatrix.Listener() {
        @Override
        public void willSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource newSource) {
            // When the source is being cleared, an open configuration closes at once; otherwise
            // adding the button is posted in the second slot of Change.post, while
            // didSetDataSource posts the opposite action in the first slot.
            if (newSource == null) {
                if (isShowingDataImportConfiguration()) {
                    showModelingMatrix();
                }
                else {
                    Change.post(null, () -> addConfigureButtonIfNeeded());
                }
            }
            else if (matrix.getDataSource() == null) {
                Change.post(null, () -> removeConfigureButtonIfNotNeeded());
            }
        }
        
        @Override
        public void didSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource oldSource, IAggregatedDataSource newSource) {
            // Cleared source posts removal, and a first source posts addition; swapping one
            // non-null source for another posts neither.
            if (newSource == null) {
                Change.post(() -> removeConfigureButtonIfNotNeeded(), null);
            }
            else if (oldSource == null) {
                Change.post(() -> addConfigureButtonIfNeeded(), null);
            }
            
            // Once created, the panel is told of every source change, including a change to null.
            if (configurationPanel != null) configurationPanel.updateDataSource(newSource);

        }
        @Override
        public void matrixDidUpdate(QAggregationMatrix matrix) {
            // The tab tooltip shows the last-update time, so it is refreshed after each matrix
            // update through AfterChange.post.
            AfterChange.post(DataImportMatrixViewUI.this::updateTabToolTip);
        }
    };

    /**
     * The manager copies the factory list at this point, so only factories registered before this
     * view is built add buttons to it.
     */
    public DataImportMatrixViewUI() {
        this.buttonManager = new DataImportMatrixUIButtonManager(this);
    }

    @Override
    protected void wireToViewLayer(QProjectedView doc) {
        super.wireToViewLayer(doc);

        // The listener is added before the source check below: a source that already exists is
        // handled here, and any later change is handled by the listener.
        getMatrix().addListener(WeakReferenceListener.create(dataMatrixListener));

        // A source that is already present at wiring time gets its buttons now, and it is
        // registered with the frame's MatrixValidator if a UI frame exists for the document.
        if (getDataSource() != null) {
            addConfigureButtonIfNeeded();

            QApplicationUI.getInstance().getUIForDocument(doc.getModelDocument())
                    .ifPresent(frame -> MatrixValidator.getMatrixValidator(frame).register(getDataSource()));
        }

        // saveListener keeps configuration mode open across saves.
        if (doc.getModelDocument() != null) doc.getModelDocument().addListener(saveListener);

        updateTabToolTip();
    }

    @Override
    public void unwireFromViewLayer() {
        // Unwiring runs in reverse order to wiring and ends with the superclass call.
        if (getModelFrame() != null && getModelFrame().getDocument() != null)
            getModelFrame().getDocument().removeListener(saveListener);

        if (getMatrix() != null) {
            getMatrix().removeListener(WeakReferenceListener.create(dataMatrixListener));

            if (getDataSource() != null) removeConfigureButtonIfNotNeeded();
        }

        super.unwireFromViewLayer();
    }

    /**
     * Builds the tooltip from the view's full name and the last-update time, formatted as a medium
     * date and time in the resolved locale; it does nothing unless the parent is a QTabView and
     * the matrix has been updated at least once.
     */
    protected void updateTabToolTip() {
        QAggregationMatrix matrix = QAggregationMatrix.getAggregationMatrix(getDocumentView().getMatrix());

        if (parentView instanceof QTabView && matrix.getLastUpdated() != null) {
            String date = DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LocaleResolver.unassessedFormatDefault())
                    .format(matrix.getLastUpdated());

            ((QTabView) parentView).setToolTipText(
                    MessageFormat.format(Messages.getString("DataImportMatrixViewUI.LastUpdateTip"), documentView.getFullName(), date));
        }
    }

    /**
     * Each button is created only while its field is null, so repeated calls from the listener,
     * back() and session changes never add it twice; extension buttons are requested on every
     * call.
     */
    private void addConfigureButtonIfNeeded() {
        if (configureButton == null && canShowDataImportConfiguration()) {
            // The icon follows the experimental-UX preference.
            ImageIcon baseIcon = com.sytalin.dataimport.ui.internal.Images.instance()
                    .getIcon(SubxLabsPreferences.getPreferences().isUseExperimentalUX() ? "EUX_Import Configure 28.png" : "ConfigureData_24.png");

            // updateConfigureButtonTooltip is passed to the generator as its callback, which
            // receives an IIconDecorator.
            iconGenerator = new WarningIconGenerator(baseIcon, this::updateConfigureButtonTooltip, getMatrix());

            SimpleAction action = new SimpleAction(iconGenerator.getDecoratedIcon(), this::showDataImportConfiguration, this::canShowDataImportConfiguration);

            // setVisible is overridden so that a request to show the button is vetoed while
            // configuration cannot be shown; for example, setVisible(true) with no data source
            // leaves the button hidden.
            configureButton = new IconRolloverButton(action) {
                @Override
                public void setVisible(boolean visible) {
                    super.setVisible(visible && canShowDataImportConfiguration());
                }
            };

            configureButton.setRolloverEnabled(true);

            // Sets the first tooltip before the button is added; the null decorator is never read
            // by that method.
            updateConfigureButtonTooltip(null);

            getSpreadsheetComponent().addActionButton(configureButton, true);
        }

        // The refresh button exists only with a data source and the experimental UX. Its action
        // runs matrix.update asynchronously under a progress title, and canUpdate decides whether
        // it is enabled.
        if (updateButton == null && getMatrix().getDataSource() != null && SubxLabsPreferences.getPreferences().isUseExperimentalUX()) {
            SimpleAction action = new SimpleAction(
                    com.sytalin.dataimport.ui.internal.Images.instance().getIcon("EUX_Import Refresh 28.png"),
                    () -> AsyncUtilities.runOperation(getModelFrame().getFrame(),
                            Messages.getString("DataImportMatrixViewUI_UpdateProgressTitle"),
                            getModelFrame(), (VoidOperation) getMatrix()::update, true),
                    getMatrix()::canUpdate);

            updateButton = new IconRolloverButton(action);

            updateButton.setRolloverEnabled(true);

            updateButton.setToolTipText(Messages.getString("DataImportMatrixViewUI_UpdateButtonTooltip")); 
            
            getSpreadsheetComponent().addActionButton(updateButton, false);
        }
        // install additional buttons from extensions.
        buttonManager.addButtonsIfNeeded(false);

        // sync button visibility with the category tiles setting.
        if (configureButton != null) {
            // The button is visible only while category tiles are shown, and the override above
            // still hides it when configuration is not allowed; the action update then refreshes
            // its enabled state.
            configureButton.setVisible(!getProjection().isHideCategoryTiles());
            ((IUpdatable) configureButton.getAction()).update();
        }

    }

    private void updateConfigureButtonTooltip(IIconDecorator iconDecorator) {
        // Posted through SingletonAfterChange with this view, so the warning is read when the
        // posted task runs and the tooltip reflects the matrix's state at that moment.
        SingletonAfterChange.post(() -> {
            QInternalAggregationMatrix matrix = getMatrix();

            if (matrix != null && configureButton != null) {
                String warning = matrix.getWarningMessage();

                String standardTip = Messages.getString("DataImportMatrixViewUI.ConfigureTooltip"); 
                
                // warningTip is built on every call but is used only when a warning exists; it
                // places the warning in a div, followed by the addendum text.
                String warningTip = MessageFormat.format("<html><div>{0}</div>{1}</html>", warning, Messages.getString("DataImportMatrixViewUI_WarningTooltipAddendum"));
                
                configureButton.setToolTipText(warning == null ? standardTip : warningTip);

                configureButton.repaint();
            }
        }, false, this);
    }

    private void removeConfigureButtonIfNotNeeded() {
        // Removal happens only after the source is gone. The extension buttons are removed only
        // together with the configure button; the refresh button, which may stand alone, goes too.
        if (configureButton != null && getDataSource() == null) {
            getSpreadsheetComponent().removeActionButton(configureButton);
            // Clearing the field lets a later addConfigureButtonIfNeeded build a fresh button.
            configureButton = null;
            
            // remove additional buttons from extensions
            buttonManager.removeButtonsIfNotNeeded(false);
        }
        if (updateButton != null && getDataSource() == null) {
            getSpreadsheetComponent().removeActionButton(updateButton);
            updateButton = null;
        }
    }

    public void setDataSource(IAggregatedDataSource dataSource) {
        // Delegates with removeUnmapped set to false.
        setDataSource(dataSource, false);
    }
    
    public void setDataSource(IAggregatedDataSource dataSource, boolean removeUnmapped) {
        getProjection().getMatrix().getInterface(QAggregationMatrix.class).setDataSource(dataSource, removeUnmapped);
        // After the matrix receives the source, the same source is registered with the model
        // frame's MatrixValidator, even when it is null.
        MatrixValidator.getMatrixValidator(getModelFrame()).register(dataSource);
    }

    protected QInternalAggregationMatrix getMatrix() {
        // Returns null when the view has no projection; getDataSource guards against that case.
        return getProjection() == null ? null
                : getProjection().getMatrix().getInterface(QInternalAggregationMatrix.class);
    }

    public IAggregatedDataSource getDataSource() {
        QAggregationMatrix matrix = getMatrix();

        return matrix == null ? null : matrix.getDataSource();
    }

    public boolean canShowDataImportConfiguration() {
        // True only when a source is set and the matrix allows its aggregation to be modified;
        // this decides both the configure action's enabled state and the button's visibility.
        return getMatrix().getDataSource() != null && getMatrix().canModifyAggregation();
    }

    public void showDataImportConfiguration() {
        if (!isShowingDataImportConfiguration()) {
            // Entering configuration runs as one operation under an undo name: it posts
            // ConfigureChange(false) to show the panel, then tells the panel to begin
            // configuration.
            getModelFrame().perform(Messages.getString("DataImportMatrixViewUI.EnterConfigurationUndoName"),
                    (VoidOperation)(() -> {
                        new ConfigureChange(false).post();
                        configurationPanel.beginConfiguration();
                    }));
        }
    }

    public boolean isShowingDataImportConfiguration() {
        // Configuration counts as showing only when the tab's current contents are this exact
        // panel instance.
        return configurationPanel != null && configurationPanel == ((TabView) parentView).getContents();
    }

    public void doneWithConfiguration() {
        if (!isShowingDataImportConfiguration()) return;

        // stop any editing
        Object currentEditor = getComponent().getClientProperty(ConfigureMatrixImportPanel.CURRENT_EDITOR);
        // Ends any cell edit that is still in progress before the source and update checks read
        // the matrix.
        if (currentEditor instanceof IEditor) ((IEditor)currentEditor).stopEditing();
        
        QAggregationMatrix matrix = getMatrix();

        // If the matrix has no source yet, the source chosen in the panel is applied now.
        if (matrix.getDataSource() == null) matrix.setDataSource(configurationPanel.getDataSource());

        // Short-circuit order means the dialog appears only when the configuration is valid,
        // auto-update is off and an update is needed; with auto-update on, the user is never
        // asked.
        boolean update = matrix.hasValidConfiguration() && !matrix.isAutoUpdate() && matrix.needsUpdate()
                && (SOptionPane.showConfirmDialog(configurationPanel, Messages.getString("DataImportMatrixViewUI.UpdateQuestion"), Messages.getString("DataImportMatrixViewUI.UpdateQuestionTitle"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);

        // The optional update and the return to the matrix run as one asynchronous operation under
        // the exit undo name, so the update finishes before the view switches back.
        AsyncUtilities.runOperation(getComponent(), Messages.getString("ConfigureMatrixImportPanel.ExitConfigurationUndo"), getModelFrame(), (VoidOperation)(() -> {
            if (update) {
                TaskProgress.update(Messages.getString("ConfigureMatrixImportPanel.UpdateUndoName"));
                matrix.update();
            }

            showModelingMatrix();
        }));
    }

    protected void showModelingMatrix() {
        // ConfigureChange(true) is the leaving counterpart of the ConfigureChange(false) posted on
        // entry; the panel then ends its configuration.
        new ConfigureChange(true).post();

        if (configurationPanel != null) configurationPanel.endConfiguration();
    }

    /**
     * Switches the view between the two modes: forward shows the configuration panel and back
     * restores the splitter. Both directions run on the event dispatch thread, clear the grid
     * selection first, and fire a view-focus context change at the end.
     */
    private class ConfigureChange extends ForwardBackChange {
        public ConfigureChange(boolean done) {
            super(done);
        }

        @Override
        protected void forward() {
            UIUtilities.invokeInEventDispatchThread(getComponent(), () -> {
                getSpreadsheetComponent().getMatrixGrid().clearSelection();

                // The panel is created on first entry with the current source and is reused
                // afterwards.
                if (configurationPanel == null) configurationPanel = new ConfigureMatrixImportPanel(DataImportMatrixViewUI.this, getDataSource());

                configurationPanel.activate();

                ((TabView) parentView).setContents(configurationPanel);

                configurationPanel.update();

                fireActionContextChanged(IActionContext.ContextChangeType.VIEW_FOCUS_CHANGE);
            });
        }

        @Override
        protected void back() {
            UIUtilities.invokeInEventDispatchThread(getComponent(), () -> {
                getSpreadsheetComponent().getMatrixGrid().clearSelection();

                if (configurationPanel != null) configurationPanel.deactivate();
                
                // Leaving configuration re-creates the configure button if it was removed and
                // refreshes its action's enabled state.
                addConfigureButtonIfNeeded();
                if (configureButton != null)
                    ((SimpleAction) configureButton.getAction()).update();

                ((TabView) parentView).setContents(splitter);

                fireActionContextChanged(IActionContext.ContextChangeType.VIEW_FOCUS_CHANGE);
            });
        }
    }

    // reverts to the modeling matrix when configuration is no longer allowed.
    public void updateForSessionChange() {
        if (!canShowDataImportConfiguration()) {
            if (isShowingDataImportConfiguration()) showModelingMatrix();
        }
        else addConfigureButtonIfNeeded();

    }

    public JComponent getParentComponent() {
        return ((TabView) parentView).getComponent();
    }

    /**
     * Before a save, ends an open configuration while IS_SAVING is set and remembers the
     * new-configuration flag; after the save, begins configuration again and restores that flag.
     */
    protected QModelDocument.ListenerAdapter saveListener = new QModelDocument.ListenerAdapter() {
        // Set in documentWillSave and read in documentDidSave.
        private boolean wasInConfigure;
        private boolean wasNew;
        
        @Override
        public void documentDidSave(XDocument model) {
            if (wasInConfigure) {
                configurationPanel.beginConfiguration();
                getMatrix().setNewConfiguration(wasNew);
            }
        }

        @Override
        public void documentWillSave(XDocument model) {
            wasInConfigure = configurationPanel != null && ((TabView) parentView).getContents() == configurationPanel;

            if (wasInConfigure)
                try {
                    // IS_SAVING is set only around endConfiguration and cleared with null in
                    // finally, so it is removed even if ending configuration throws.
                    getMatrix().getMatrix().set(Properties.IS_SAVING, true);
                    // Read before endConfiguration so that documentDidSave can restore it with
                    // setNewConfiguration.
                    wasNew = getMatrix().isNewConfiguration();
                    configurationPanel.endConfiguration();
                }
                finally {
                    getMatrix().getMatrix().set(Properties.IS_SAVING, null);
                }
        }
    };
}
