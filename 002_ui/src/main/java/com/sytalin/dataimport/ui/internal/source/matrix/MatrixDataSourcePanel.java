/*
 * A Swing panel for choosing the source of a matrix import: either a matrix of the current model
 * or one from another model file, plus an optional measure category, with a preview of the data.
 * setup builds the model selector, the matrix and category lookups and the preview, and wires each
 * to the shared MatrixDataSource. Matrices are listed by a background task started from
 * getMatrixOptionsAsync. While that task runs, the loadingModel flag blocks both a second load and
 * update. The sourceMatrices field is null when the list must be reloaded and EMPTY_LIST while a
 * load is pending or after it failed. Switching between the current and another model goes through
 * setURL, which clears that list and starts a reload.
 */
package com.sytalin.dataimport.ui.internal.source.matrix;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.iapi.source.DataSourceFileOrURLSelector;
import com.sytalin.dataimport.ui.internal.source.DataSourcePreviewPanel;
import com.sytalin.datalink.core.iapi.source.matrix.MatrixDataSource;
import com.sytalin.datalink.ui.internal.source.matrix.ModelAuthenticationPanel;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.CategoryComparator;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.iapi.QInternalModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.SubxURL;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.api.role.XRole;
import com.subx.general.core.api.role.XSession;
import com.subx.general.core.iapi.NameComparator;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.auth.AuthenticationException;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.api.swing.lookup.GenericLookupWidgetModel;
import com.subx.general.ui.api.swing.lookup.SubxLookupWidget;
import com.subx.general.ui.api.widgets.FileOrURLSelector;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.widgets.RadioButton;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class MatrixDataSourcePanel extends AbstractDataSourcePanel implements DataSourcePreviewPanel.DataSourceAgent {

    protected static final String ANOTHER_MODEL = Messages.getString("MatrixDataSourcePanel.AnotherModel");

    protected static final String CURRENT_MODEL = Messages.getString("MatrixDataSourcePanel.CurrentModel");

    private static final String NO_CATEGORY_LABEL = Messages.getString("MatrixDataSourcePanel.NoCategory");
    /**
     * Shared placeholder list. Because it is not null, getMatrixOptions treats the list as already
     * requested and starts no further load.
     */
    private static final List<QMatrix> EMPTY_LIST = new ArrayList<>();

    /**
     * Starts true; setup sets it false when the data source already holds a URL.
     */
    protected boolean localModel = true;
    private MatrixDataSource dataSource;

    protected QInternalModelDocumentFrame modelFrame;

    /**
     * The target matrix is the matrix we are importing the data into. This class needs this to know which matrix to avoid choosing
     */
    protected QMatrix targetMatrix;
    /**
     * The source matrices are those matrices from the source imported model
     */
    protected List<QMatrix> sourceMatrices;
    protected DataSourcePreviewPanel previewPanel;
    protected FileOrURLSelector fileSelector;
    private SubxLookupWidget<QMatrix> sourcesBox;
    protected SubxURL lastURL = null;
    /**
     * True from the start of a background load until onDone runs.
     */
    protected boolean loadingModel = false;

    @Override
    public void setup(ITwoDimensionalDataSource dataSource, QMatrix matrix, QModelDocumentFrame modelFrame) {
        // The data source must be a MatrixDataSource and the frame a QInternalModelDocumentFrame;
        // otherwise these casts throw ClassCastException.
        this.dataSource = (MatrixDataSource) dataSource;
        this.modelFrame = (QInternalModelDocumentFrame) modelFrame;
        this.targetMatrix = matrix;
        // The data source is given the current model before super.setup runs.
        this.dataSource.setModel(this.modelFrame.getModelDocument().getModel());
        super.setup(dataSource, matrix, modelFrame);
        add(createModelSelectorPanel(), "spanx,pushx,growx,growy,wrap");

        // The enabler calls getMatrixOptions, so just checking whether the action is enabled can
        // start a background load when sourceMatrices is null.
        ValueAction<QMatrix> pickAction = new ValueAction<>(this::getMatrix, this::setMatrix)
                .setEnabler(() -> getMatrixOptions() != null && !getMatrixOptions().isEmpty())
                .setOptionsGetter(this::getMatrixOptions);
        // Typed text matches matrix names by case-insensitive prefix, so typing "sal" matches a
        // matrix named "Sales".
        sourcesBox = new SubxLookupWidget<>(pickAction, //
                new GenericLookupWidgetModel<>( //
                        (str, val) -> val.getName().toLowerCase().startsWith(str.toLowerCase()), //
                        m -> m != null ? m.getName() : ""));
        // Named values are shown by their name. Other values, such as the no-category label
        // string, fall through to the default toString rendering.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof IHasName.Single)
                    value = ((IHasName.Single) value).getName();
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        };
        sourcesBox.setRenderer(renderer);

        // Categories can only be chosen once a matrix is selected.
        ValueAction<Object> catAction = new ValueAction<>(this::getCategory, this::setCategory)
                .setEnabler(() -> getDataSource() != null && getDataSource().getTable(false) != null)
                .setOptionsGetter(this::getCategoryOptions);
        catAction.setTooltip(Messages.getString("MatrixDataSourcePanel.SelectCategoryTip"));
        // Matching uses toString because the options mix the label string with category objects.
        SubxLookupWidget<Object> categoriesBox = new SubxLookupWidget<>(catAction, //
                new GenericLookupWidgetModel<>( //
                        (str, value) -> value.toString().toLowerCase().startsWith(str.toLowerCase()), //
                        c -> c != null ? c.toString() : ""));
        categoriesBox.setRenderer(renderer);
        add(new JLabel(Messages.getString("MatrixDataSourcePanel.SelectMatrixLabel")), "w pref!");
        add(sourcesBox, "pushx,growx, width 200::,wrap");
        add(new JLabel(Messages.getString("MatrixDataSourcePanel.SelectCategoryLabel")), "w pref!");
        add(categoriesBox, "pushx,growx,width 200::,wrap");

        previewPanel = new DataSourcePreviewPanel(dataSource, this);
        add(previewPanel, "gapy 12, hmin 180, spanx, growx, pushx, growy, pushy, wrap");

        // A URL present at setup means another model was already chosen. sourceMatrices is set to
        // EMPTY_LIST so getMatrixOptions does not start a second load. The real load is deferred
        // until the panel is built, and passing true lets a cancel close the enclosing dialog.
        if (this.dataSource.getURL() != null) {
            localModel = false;
            this.sourceMatrices = EMPTY_LIST;
            XSwingUtilities.invokeLater(this, () -> {
                getMatrixOptionsAsync(Messages.getString("MatrixDataSourcePanel.InitialLoad"), true);
            });
        } else {
            update();
        }
    }

    /**
     * @return the panel that allows the user to select the model we want to import data from
     */
    protected JComponent createModelSelectorPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        fileSelector = createFileField();
        // Height reused for the placeholder label below, so both radio rows take the same vertical
        // space.
        int h = fileSelector.getPreferredSize().height;

        panel.add(new JLabel(Messages.getString("MatrixDataSourcePanel.Label")), "wrap 6");
        panel.add(new RadioButton(new ValueAction<>(ANOTHER_MODEL, this::isAnotherModel, this::setAnotherModel)),
                "aligny top");
        panel.add(fileSelector, "pushx, growx, wrap");
        panel.add(new RadioButton(new ValueAction<>(CURRENT_MODEL, this::isLocalModel, this::setLocalModel)),
                "aligny top");
        // This label is a place holder to take up the vertical space for file selector
        panel.add(new JLabel(""), "pushx, h " + h + "px, wrap");
        return panel;
    }

    protected FileOrURLSelector createFileField() {
        // Only names ending in ".model" are offered.
        return new DataSourceFileOrURLSelector(new ValueAction<>(this::getURL, this::setURL),
                // Regular expression. 
                ".*\\.model$", //$NON-NLS-1$
                Messages.getString("MatrixDataSourcePanel.ModelFileDescriptor"), false);//$NON-NLS-1$ 

    }

    @Override
    public MatrixDataSource getDataSource() {
        return dataSource;
    }

    protected boolean isLocalModel() {
        return localModel;
    }

    protected void setLocalModel(boolean value) {
        // The value argument is ignored, and choosing the current model again changes nothing.
        if (!localModel) {
            localModel = true;
            // Remembered so that switching back to another model restores the previous file.
            lastURL = dataSource.getURL();
            setURL(null);
        }
    }

    protected boolean isAnotherModel() {
        return !localModel;
    }

    /**
     * The value argument is ignored. Without a remembered URL no load starts here; one starts only
     * once a file is chosen and setURL runs. Clearing the table drops the matrix chosen from the
     * current model.
     */
    protected void setAnotherModel(boolean value) {
        if (localModel) {
            localModel = false;
            if (lastURL != null) {
                setURL(lastURL);
            }
            dataSource.setTable(null);
        }
    }

    protected SubxURL getURL() {
        return dataSource.getURL();
    }

    protected void setURL(SubxURL url) {
        // Null marks the list as stale. If a load is already running, getMatrixOptionsAsync
        // returns at once, and that running task's result is what fills sourceMatrices.
        sourceMatrices = null;
        dataSource.setURL(url);
        getMatrixOptionsAsync(Messages.getString("MatrixDataSourcePanel.OpeningProgressMsg"), false);
    }

    /**
     * Loads the matrices of the source model in the background.
     * @param message is the progress message to display while loading.
     * @param onInitialize whether this is the initial load; canceling it cancels the enclosing dialog.
     */
    protected void getMatrixOptionsAsync(String message, boolean onInitialize) {
        // Overlapping requests are dropped, not queued.
        if (loadingModel) {
            return;
        }
        loadingModel = true;
        AsyncUtilities.run(this, message,
                VoidAsyncTask.create(() -> {
                    // Runs off the event thread. Fetching the selected matrix forces it open, so a
                    // failure reaches handleFetchError instead of surfacing later.
                    sourceMatrices = getAccessibleMatrices();
                    if (!sourceMatrices.isEmpty()) {
                        // get the matrix to make sure it gets opened
                        // if this fails, an exception will be thrown which will be handled below.
                        dataSource.getMatrix();
                    }
                })
                        .onDone(() -> {
                            // Cleared before update so update below is not skipped.
                            loadingModel = false;
                            // When matrices were found but none is selected, the first is chosen:
                            // with a sorted list [Costs, Sales], Costs becomes the source.
                            if (sourceMatrices != null
                                    && sourceMatrices.size() > 0
                                    && getDataSource().getMatrix() == null) {
                                getDataSource().setTable(sourceMatrices.get(0));
                                sourcesBox.requestFocus();
                            }
                            update();
                        })
                        .handle(e -> handleFetchError(e, onInitialize)));
    }

    /**
     * The root cause decides the path. sourceMatrices becomes EMPTY_LIST, not null, so
     * getMatrixOptions does not restart the failing load.
     */
    protected void handleFetchError(Exception e, boolean onInitialize) {
        Throwable t = ExceptionUtilities.getRootCause(e);
        sourceMatrices = EMPTY_LIST;
        // Something went wrong. If this is not a cancel event, tell the
        // user.
        if (!(t instanceof OperationCanceledException)) {
            SOptionPane.showMessageDialog(this,
                    Messages.getString("MatrixDataSourcePanel.GetMatricesErrorMsg") + t.getMessage(),
                    Messages.getString("MatrixDataSourcePanel.GetSourceErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            StaticLoggerFactory.getLogger(MatrixDataSourcePanel.class).error("Error fetching matrices", e);
        } else if (onInitialize) {
            // A cancel during the initial load closes the dialog and keeps the URL. If there is no
            // dialog ancestor, it falls through and clears the URL like other failures.
            DialogContentPane pane = (DialogContentPane) SwingUtilities.getAncestorOfClass(DialogContentPane.class, this);
            if (pane != null) {
                pane.performCancelAction();
                return;
            }
        }
        // Clear the source URL after a failed or canceled load
        dataSource.setURL(null);
    }

    /**
     * Updates the panel given changes
     */
    @Override
    public void update() {
        // Skipped while a load is running; onDone calls update again once it finishes.
        if (!loadingModel) {
            super.update();
            fileSelector.setVisible(isAnotherModel());
        }
    }

    /**
     * Null when there is no data source or no table selected.
     */
    protected QMatrix getMatrix() {
        QMatrix source = null;
        if (getDataSource() != null) {
            source = getDataSource().getTable(false);
        }
        return source;
    }

    protected void setMatrix(QMatrix source) {
        // A null selection is ignored, so the lookup never clears the chosen matrix.
        if (source != null && getDataSource() != null)
            getDataSource().setTable(source);
    }

    protected Collection<QMatrix> getMatrixOptions() {
        // The first request for options starts a load and returns an empty list at once. The
        // EMPTY_LIST placeholder stops repeat calls from starting more loads.
        if (sourceMatrices == null) {
            sourceMatrices = EMPTY_LIST;
            getMatrixOptionsAsync(Messages.getString("MatrixDataSourcePanel.GetMatricesProgress"), false);
            return Collections.emptyList();
        }
        return sourceMatrices;
    }

    /**
     * Retrieves a list of the tables accessible from the model identified in the data source
     * 
     * @return the list of matrices
     */
    protected List<QMatrix> getAccessibleMatrices()
            throws TwoDimensionalDataSourceException, AuthenticationException {
        List<QMatrix> sources = new ArrayList<>();

        // Called before the source model is fetched. A cancel then surfaces as
        // OperationCanceledException, which handleFetchError treats apart from other errors.
        ThreadProgressManager.getCurrent().startCanCancel();
        QInternalModelDocument sourceDocument = getDataSource().getSourceModel();
        // There is no model target and we are not 
        // requesting to access the current model.
        if (!isLocalModel() && getDataSource().getURL() == null) {
            return EMPTY_LIST;
        }

        // Load tables.
        if (sourceDocument != null) {
            XSession session = CurrentSession.getThreadCurrentSession();
            // A model other than the current one needs its own session
            if (sourceDocument != modelFrame.getModelDocument()) {
                session = getSessionForModel(sourceDocument);
            }
            // A null session, when no login succeeds, yields an empty list.
            if (session != null) {
                List<QInternalMatrix> tables = session.performOperation(new IOperation<List<QInternalMatrix>>() {
                    @Override
                    public List<QInternalMatrix> perform() {
                        return sourceDocument.getAccessibleMatrices();
                    }
                });
                // The import target is compared by identity and left out, so a matrix cannot be
                // imported into itself.
                for (QMatrix t : tables)
                    if (t != targetMatrix)
                        sources.add(t);
            }
        }
        sources.sort(new NameComparator(true));
        return sources;
    }

    protected XSession getSessionForModel(QInternalModelDocument sourceDocument) {
        // Try to log in with the model's modeler role first,
        // otherwise ask the user for authorization
        XRole role = sourceDocument.getModelerRole();
        // A null result from this login falls back to prompting the user.
        XSession session = role.login(null);
        if (session == null) {
            session = ModelAuthenticationPanel.getAuthorizedSession(this, sourceDocument);
        }
        return session;
    }

    /**
     * Set target measure category on data source
     */
    private void setCategory(Object value) {
        QInternalCategory category = null;
        // Identity comparison with the label constant. Choosing the label sets no category (null),
        // and any other value must be a QInternalCategory or the cast throws.
        if (value != NO_CATEGORY_LABEL)
            category = (QInternalCategory) value;
        if (getDataSource() != null)
            getDataSource().setMeasureCategory(category);
    }

    /**
     * Get the list of target category options of the selected matrix
     */
    private Collection<Object> getCategoryOptions() {
        if (getDataSource() != null && getDataSource().getTable(false) != null) {
            // Categories come from the selected matrix, are sorted, and the label is put first:
            // categories [B, A] give [label, then the two sorted by CategoryComparator].
            ArrayList<QCategory> list = new ArrayList<>(getDataSource().getMatrix().getCategories());
            list.sort(new CategoryComparator(false));
            List<Object> retValue = new ArrayList<Object>(list);
            retValue.add(0, NO_CATEGORY_LABEL);
            return retValue;
        } else
            return Collections.emptyList();
    }

    /**
     * @return the target category (if any) to map to the data source
     */
    private Object getCategory() {
        QInternalCategory category = null;
        if (getDataSource() != null) {
            category = getDataSource().getMeasureCategory(false);
        }
        // Shows the label when a matrix is selected but has no category, and null when no matrix
        // is selected.
        if (category == null && getMatrix() != null)
            return NO_CATEGORY_LABEL;
        return category;
    }

    @Override
    //
    // DataSourceAgent section.
    //
    public void setType(int column, DataType type) {
        // Column data types are stored on the data source, which the preview reads back through
        // getType.
        dataSource.setDataType(column, type);
    }

    @Override
    public DataType getType(int column) {
        return dataSource.getDataType(column);
    }

    @Override
    public String getColumnNameOverride(int column) {
        // Not supported.
        return null;
    }

    @Override
    public boolean canSetColumnNameOverride(int column) {
        // Not supported.
        return false;
    }

    @Override
    public void setColumnNameOverride(int column, String name) {
        // Empty, not supported
    }

    @Override
    public boolean canImportInto(QMatrix matrix) {
        // The matrix currently chosen as the source is excluded by identity; any other matrix is
        // allowed.
        return matrix != getMatrix();
    }
}
