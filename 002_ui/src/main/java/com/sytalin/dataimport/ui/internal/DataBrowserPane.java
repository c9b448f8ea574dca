/*
 * Builds a tool pane with three tabbed tree browsers over aggregated data sources: the sources in
 * the open model (with the matrices that use them), the sources and queries of the user data
 * library, and those read from an import file chosen by the user. Every tree selection change
 * replaces the single shared selection field, and each action's enablement predicate reads that
 * field when update() re-evaluates the actions. Actions change the model through undoable
 * operations on the model frame, or change the library directly, and then call update(). setup
 * must run first: it assigns the frame and manager that the tree models, predicates and listeners
 * all use.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreAggregatedDataSource;
import com.sytalin.aggregation.core.internal.matrix.ImportLibrary;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.aggregation.ui.iapi.UpdateWorker;
import com.sytalin.aggregation.ui.internal.DataSourceRemover;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.browser.QModelDocumentNode;
import com.sytalin.core.api.browser.QViewNode;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.dataimport.core.iapi.QUserDataLibrary;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.sytalin.dataimport.ui.internal.matrix.MatrixMisconfigurationPane;
import com.sytalin.dataimport.ui.internal.matrix.MatrixValidator;
import com.sytalin.dataimport.ui.internal.source.EditDataSourcePane;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.view.AbstractToolPane;
import com.sytalin.ui.api.view.QTabView;
import com.sytalin.ui.internal.general.ModelFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.change.XUndoManager;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.role.IGrantContext;
import com.subx.general.core.api.role.XSession;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.api.transaction.XTransactionManager;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.LocalContextMenu;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.swing.SubxFileChooserFactory;
import com.subx.general.ui.api.swing.XFileChooser;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.progress.InvokeLaterRunner;
import com.subx.general.ui.iapi.swing.SimpleTreeModel;
import com.subx.general.ui.iapi.widgets.FileNameField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("serial")
public class DataBrowserPane extends AbstractToolPane {
	
	/**
	 * The description and the extension are shared by the file-field filter on the file tab and by
	 * the chooser in exportSelected.
	 */
	private static final String IMPORT_FILE_DESCRIPTION = Messages.getString("DataBrowserPane_ImportFileDescription"); //$NON-NLS-1$
	private static final String IMPORT_FILE_EXTENSION = "imp"; //$NON-NLS-1$
	
	/**
	 * Caches one tree browser per data source so each source gets its context set only once; weak
	 * keys let an entry go once its source is no longer strongly reachable elsewhere.
	 */
	private Map<IAggregatedDataSource, IDataSourceTreeBrowser> browsers = new WeakHashMap<>();
	private XAggregatedDataSourceManager manager;
	private QModelDocumentFrame modelFrame;
	
	/**
	 * Set by clearSelection at the end of setup and replaced on every selection change; every can*
	 * predicate dereferences it, so none may run before setup.
	 */
	private DataBrowserSelection selection;
	
	private JTabbedPane tabPane;
	private Browser modelBrowser;
	private Browser fileBrowser;
	private Browser libraryBrowser;
	
	/**
	 * Order matters here: the manager must exist before LocalBrowserModel registers listeners on
	 * it, and clearSelection needs the populated tab pane because it reads the selected tab.
	 */
	public void setup(QModelDocumentFrame frame) {
		modelFrame = frame;
		manager = XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel());
		
		setLayout(new MigLayout());
		tabPane = new JTabbedPane();
		
		FileBrowserModel fileModel = new FileBrowserModel();
		// Binds the field to the file model, so picking a file calls setFile, which reads the file
		// into the file tab's library; files that fail the field's validity check are still passed
		// through.
		FileNameField importFileField = new FileNameField(
				new ValueAction<>(fileModel::getFile, fileModel::setFile), "*." + IMPORT_FILE_EXTENSION, IMPORT_FILE_DESCRIPTION) //$NON-NLS-1$
						.setAllowInvalidFiles(true).useIconButton();
		
		// Each action pairs a runner with a predicate; the predicates are evaluated again whenever
		// the updatables registered below run.
		SimpleAction updateSelectedAction = new SimpleAction(Messages.getString("DataBrowserPane_UpdateAction"), this::updateSelected, this::canUpdateSelected); //$NON-NLS-1$
		SimpleAction editDataSourceAction = new SimpleAction(Messages.getString("DataBrowserPane_EditAction"), this::editDataSource, this::canEditDataSource); //$NON-NLS-1$
		SimpleAction addToModelAction = new SimpleAction(Messages.getString("DataBrowserPane_AddToModelAction"), this::addSelectedToModel, this::canAddToModel); //$NON-NLS-1$
		SimpleAction addToLibraryAction = new SimpleAction(Messages.getString("DataBrowserPane_AddToLibraryAction"), this::addSelectedToLibrary, this::canAddToLibrary); //$NON-NLS-1$
		SimpleAction createNewImportMatrixAction = new SimpleAction(Messages.getString("DataBrowserPane_CreateNewImportMatrixAction"), this::createNewImportMatrix, this::canCreateNewImportMatrix); //$NON-NLS-1$
		SimpleAction removeDataSourcesAction = new SimpleAction(Messages.getString("DataBrowserPane_RemoveDataSourcesAction"), this::removeDataSources, this::canRemoveDataSources); //$NON-NLS-1$
		SimpleAction removeFromLibraryAction = new SimpleAction(Messages.getString("DataBrowserPane_RemoveFromLibraryAction"), this::removeFromLibrary, this::canRemoveFromLibrary); //$NON-NLS-1$
		SimpleAction exportAction = new SimpleAction(Messages.getString("DataBrowserPane_ExportToFileAction"), this::exportSelected, this::canExport); //$NON-NLS-1$
		SimpleAction disconnectAction = new SimpleAction(Messages.getString("DataBrowserPane_DisconnectFromDataSourceAction"), this::disconnectDataSource, this::canDisconnectDataSource); //$NON-NLS-1$
		
		addUpdatable(() -> Stream.of(updateSelectedAction, editDataSourceAction, addToModelAction, addToLibraryAction, createNewImportMatrixAction, removeDataSourcesAction, removeFromLibraryAction, exportAction, disconnectAction).forEach(AbstractSubxAction::update));
		// Picks the singular label when exactly one data source is selected, e.g. one source gives
		// the singular label and two or zero give the plural one.
		addUpdatable(() -> removeDataSourcesAction.setName(selection.getSelectedDataSources().count() == 1L ? Messages.getString("DataBrowserPane_RemoveDataSourceAction") : Messages.getString("DataBrowserPane_RemoveDataSourcesAction"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Touches the library before the library tab is built, so a read failure is logged and
		// reported in a warning dialog instead of propagating out of setup.
		loadLibrary();
		
		// Only the model and library tabs bind a delete action and allow in-place renaming, which
		// BrowserModel.setModelValue handles; the file tab is read-only and carries the file field
		// above its tree.
		modelBrowser = new Browser(Messages.getString("DataBrowserPane_ModelTab"), new LocalBrowserModel(), null, null, removeDataSourcesAction, true, //$NON-NLS-1$
				new LocalContextMenu()
					.withAction(createNewImportMatrixAction)
					.withAction(updateSelectedAction)
					.withAction(editDataSourceAction)
					.withAction(removeDataSourcesAction)
					.withAction(addToLibraryAction)
					.withAction(exportAction)
					.withAction(disconnectAction));
		libraryBrowser = new Browser(Messages.getString("DataBrowserPane_LibraryTab"), new LibraryBrowserModel(), null, null, removeFromLibraryAction, true, //$NON-NLS-1$
				new LocalContextMenu()
					.withAction(createNewImportMatrixAction)
					.withAction(addToModelAction)
					.withAction(removeFromLibraryAction)
					.withAction(exportAction));
		fileBrowser = new Browser(Messages.getString("DataBrowserPane_FileTab"), fileModel, importFileField, "pushx, growx", null, false, //$NON-NLS-1$ //$NON-NLS-2$
				new LocalContextMenu()
					.withAction(createNewImportMatrixAction)
					.withAction(addToModelAction)
					.withAction(addToLibraryAction));
		
		tabPane.addTab(modelBrowser.getTitle(), null, modelBrowser, Messages.getString("DataBrowserPane_ModelTabTooltip")); //$NON-NLS-1$
		tabPane.addTab(libraryBrowser.getTitle(), null, libraryBrowser, Messages.getString("DataBrowserPane_LibraryTabTooltip")); //$NON-NLS-1$
		tabPane.addTab(fileBrowser.getTitle(), null, fileBrowser, Messages.getString("DataBrowserPane_FileTabTooltip")); //$NON-NLS-1$
		add(tabPane, "push, grow"); //$NON-NLS-1$
		
		// Starts with an empty selection bound to whichever tab is selected, which is the model
		// tab because it was added first.
		clearSelection();
		update();
	}
	
	/**
	 * Reads the library only for the side effect of loading it; a failure is reduced to its root
	 * cause for the log and shown as a non-fatal warning.
	 */
	private void loadLibrary() {
		try {
			QUserDataLibrary.instance();
		} catch (Exception e) {
			// This is a toplevel place to catch everything, problem is localized to the user data library, let's not break the program just for that.
			Throwable rootCause = ExceptionUtilities.getRootCause(e);
			StaticLoggerFactory.getLogger(getClass()).warn("Exception reading data import library: {}", rootCause.getMessage()); //$NON-NLS-1$
			SOptionPane.showMessageDialog(modelFrame.getFrame(), Messages.getString("DataBrowserPane_LibraryReadErrorMessage"), Messages.getString("DataBrowserPane_LibraryReadErrorTitle"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public boolean canShow(QModelDocumentFrame frame) {
		// The pane is offered only when the frame's model has a manager that can supply data
		// sources.
		return super.canShow(frame) && XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).canGetDataSources();
	}
	
	/**
	 * Only model-tab selections qualify; allMatch would be true for no matrices at all, so the
	 * non-empty check is what keeps an empty selection disabled.
	 */
	private boolean canUpdateSelected() {
		return selection.getTab() == modelBrowser
				&& !selection.isEmpty()
				&& selection.getReferencedMatrices(manager).allMatch(QAggregationMatrix::canUpdate);
	}
	
	/**
	 * The referenced matrices are collected when the operation runs, not when the action is built,
	 * so the current selection at that moment is what gets updated.
	 */
	private void updateSelected() {
		AsyncUtilities.runOperation(modelFrame.getFrame(), Messages.getString("DataBrowserPane_UpdateUndoName"), modelFrame, //$NON-NLS-1$
				(VoidOperation) () -> UpdateWorker.updateMatrices(modelFrame, selection.getReferencedMatrices(manager).collect(Collectors.toList())), true);
	}
	
	/**
	 * Requires exactly one selected node on the model tab whose data source can be modified.
	 */
	private boolean canEditDataSource() {
		return manager != null
				&& selection.getTab() == modelBrowser
				&& selection.getSelectedNodes().size() == 1
				&& selection.getSelectedDataSources().anyMatch(IAggregatedDataSource::canModify);
	}
	
	/**
	 * Rechecks the predicate because the action can be triggered from the keyboard or menu with a
	 * stale enabled state.
	 */
	private void editDataSource() {
		if(canEditDataSource()) {
			Optional<IAggregatedDataSource> selectedDataSource = selection.getSelectedDataSources().findAny();
			selectedDataSource.ifPresent(source -> {
				EditDataSourcePane.showEditDataSourceConfigurationPane(this, modelFrame, null, source, (ds, onlyMatrix) -> {
					if(ds == source) { // Update to source - if there is a different source with the same configuration we switch to that
						ds = manager.updateDataSource(ds);
					} else { // New configuration - if there is already one exactly the same we switch to that
						ds = manager.addDataSource(ds);
					}
					
					// The validator compares the old and the new source; cancelling throws so the
					// surrounding dialog operation is aborted before any matrix is changed.
					MatrixValidator validator = MatrixValidator.getMatrixValidator(modelFrame);
					MatrixMisconfigurationPane.Option option = validator.validate(source, ds);
					if(option == MatrixMisconfigurationPane.Option.CANCEL) {
						throw new OperationCanceledException();
					}
					
					// ds is reassigned above, so an effectively final copy is needed for the
					// lambda below.
					final IAggregatedDataSource newSource = ds;
					// Rebinds every matrix that referenced the old source while updates for that
					// source are suppressed; REMOVE is passed as a flag to each setDataSource
					// call.
					manager.performWithSuppressedUpdatesForDataSource(source, () -> {
						for(QAggregationMatrix matrix : manager.getReferences(source)) {
							matrix.setDataSource(newSource, option == MatrixMisconfigurationPane.Option.REMOVE);
						}
					});
				});
			});
		}
	}
	
	/**
	 * Requires a single selected node, and its source must either already have an equivalent in
	 * the manager or the user must hold permission to add a data source.
	 */
	private boolean canCreateNewImportMatrix() {
		return modelFrame != null
				&& manager != null
				&& ((ModelFrame) modelFrame).canInsertTable()
				&& selection.getSelectedNodes().size() == 1
				&& selection.getSelectedDataSources().anyMatch(s -> manager.hasEquivalentDataSource(s) ||
						XAggregatedDataSourceManager.cCanAddDataSource.checkPermission(manager,null));
	}
	
	private void createNewImportMatrix() {
		if(canCreateNewImportMatrix()) {
			AsyncUtilities.runInOperation(modelFrame.getFrame(), Messages.getString("DataBrowserPane_CreateImportMatrixUndoName"), modelFrame, VoidAsyncTask.create(() -> { //$NON-NLS-1$
				// Adds a clone of the selected source, not the selected object itself, and uses
				// the source the manager returns for the new matrix.
				IAggregatedDataSource source = manager.addDataSource(selection.getSelectedDataSources().findAny().get().clone());
				QModelDocument doc = modelFrame.getModelDocument();
				QMatrix matrix = DataImportFactory.createDataImportMatrix(doc.getModel(), source, Messages.getString("DataBrowserPane_NewDataImportMatrixName")); //$NON-NLS-1$
				
				// Asks for the matrix's tab view with creation allowed, so the view exists before
				// its data source is set.
				QModelingMatrixView matrixView = doc.getModelingMatrixViewFor(matrix);
				QTabView view = modelFrame.findUIForView(matrixView, true);
				DataImportMatrixViewUI matrixUI = (DataImportMatrixViewUI) view.getView();
				matrixUI.setDataSource(source);
				
				// Opening the import configuration is deferred to a later event, and skipped if
				// the view's data source has been cleared by then.
				InvokeLaterRunner.invokeLater(modelFrame.getFrame(), () -> {
					if(matrixUI.getDataSource() != null) {
						matrixUI.showDataImportConfiguration();
					}
				});
				
				// Selects the new matrix in the model browser only when the frame has one.
				if (modelFrame.getModelBrowser() != null) {
					QViewNode browserNode = modelFrame.getModelDocument().findDocumentViewNode(matrixView);
					modelFrame.getModelBrowser().setSelectedDocumentNode(browserNode);
				}
				update();
			}));
		}
	}
	
	/**
	 * Example: on the library tab, selecting only a source the model already has gives
	 * noNewDataSources true and no queries, so the action stays disabled because there would be
	 * nothing to add; selecting a new source needs canAddDataSource, and any selected query also
	 * needs canAddMatrix.
	 */
	private boolean canAddToModel() {
		boolean noNewDataSources = selection.getReferencedDataSources().allMatch(manager::hasEquivalentDataSource);
		boolean selectionIncludesQueries = selection.includesQueries();
		return selection.getTab() != modelBrowser
				&& !selection.isEmpty()
				&& (noNewDataSources || manager.canAddDataSource())
				&& (!noNewDataSources || selectionIncludesQueries)
				&& (!selectionIncludesQueries || modelFrame.getModel().canAddMatrix());
	}
	
	private void addSelectedToModel() {
		if(canAddToModel()) {
			AsyncUtilities.runInOperation(modelFrame.getFrame(), Messages.getString("DataBrowserPane_AddToModelUndoName"), modelFrame, VoidAsyncTask.create(() -> { //$NON-NLS-1$
				List<QImportQueryConfiguration> failures = new ArrayList<>();
				// All referenced sources are added before any query is realized, so each query's
				// source can be matched to a model source in addQueryToModel.
				selection.getReferencedDataSources().map(IAggregatedDataSource::clone).forEachOrdered(manager::addDataSource);
				// Failed queries yield null and are filtered out; the reduce keeps the last
				// successful view, which is mapped to its browser node only when the frame has a
				// model browser.
				Optional<QModelDocumentNode> lastSuccess = selection.getSelectedQueries(modelFrame)
						.map(q -> addQueryToModel(q, failures))
						.filter(Objects::nonNull)
						.reduce((a, b) -> b)
						.filter(__ -> modelFrame.getModelBrowser() != null)
						.map(modelFrame.getModelDocument()::findDocumentViewNode);
				
				if(!failures.isEmpty()) {
					String message;
					// From the library tab the user is asked whether to remove the failed queries
					// from the library; from the file tab they are only told about them.
					if(selection.getTab() == libraryBrowser) {
						if(failures.size() == 1) {
							message = MessageFormat.format(Messages.getString("DataBrowserPane_SingleAddQueryFailure"), failures.get(0).getName()); //$NON-NLS-1$
						} else {
							// The joining prefix and delimiter put each failed name on its own
							// dashed line, e.g. names A and B become "<br> - A<br> - B</html>".
							message = "<html>" + Messages.getString("DataBrowserPane_MultipleAddQueriesFailureMessage") + failures.stream().map(QImportQueryConfiguration::getName).collect(Collectors.joining("<br> - ", "<br> - ", "</html>")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						if(SOptionPane.showConfirmDialog(modelFrame.getFrame(), UIUtilities.createScrollableDialogBody(message), Messages.getString("DataBrowserPane_AddQueryFailureTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { //$NON-NLS-1$
							QUserDataLibrary.instance().remove(null, failures.stream());
						}
					} else {
						if(failures.size() == 1) {
							message = MessageFormat.format(Messages.getString("DataBrowserPane_SingleImportQueryFailureMessage"), failures.get(0).getName()); //$NON-NLS-1$
						} else {
							message = "<html>" + Messages.getString("DataBrowserPane_MultipleImportQueriesFailureMessage") + failures.stream().map(QImportQueryConfiguration::getName).collect(Collectors.joining("<br> - ", "<br> - ", "</html>")); //$NON-NLS-1$ //$NON-NLS-2$
						}
						SOptionPane.showMessageDialog(modelFrame.getFrame(), UIUtilities.createScrollableDialogBody(message), Messages.getString("DataBrowserPane_AddQueryFailureTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					}
				}
				
				// The last successfully added matrix becomes selected in the model browser after
				// any failure dialog has closed.
				lastSuccess.ifPresent(node -> modelFrame.getModelBrowser().setSelectedDocumentNode(node));
				update();
			}));
		}
	}
	
	/**
	 * Runs each query in its own nested transaction so that a failure rolls back only this query
	 * while the enclosing operation keeps the sources already added.
	 */
	private QModelingMatrixView addQueryToModel(QImportQueryConfiguration query, List<QImportQueryConfiguration> failures) {
		ITransaction innerTransaction = TransactionManager.instance().begin();
		try {
			// Works on a clone whose source is replaced by the source the model's manager returns
			// from addDataSource.
			query = query.clone().source(XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel()).addDataSource(query.getSource()));
			QAggregationMatrix matrix = query.realize(modelFrame.getModel());
			MatrixValidator.getMatrixValidator(getModelFrame()).register(matrix.getDataSource());
			QModelingMatrixView mView = modelFrame.getDocument().getModelingMatrixViewFor(matrix.getMatrix());
			QTabView tabView = modelFrame.findUIForView(mView, true);
			DataImportMatrixViewUI matrixUI = (DataImportMatrixViewUI) tabView.getView();
			
			// Makes every descriptor of each quantized category visible in the new matrix's
			// projection.
			for(QQuantizedCategory cat : matrix.getQuantizedCategories()) {
				matrixUI.getProjection().setVisibleItemDescriptors(cat.getCategory(), cat.getCategory().getDescriptors());
			}
			
			TransactionManager.instance().commit(innerTransaction);
			
			return mView;
		} catch (Exception e) {
			// This is a toplevel place to catch everything, problem is localized to the adding this query, let's not roll back the add data source transaction too
			Throwable rootCause = ExceptionUtilities.getRootCause(e);
			StaticLoggerFactory.getLogger(getClass()).warn("Exception while adding query to model: {}", rootCause.getMessage()); //$NON-NLS-1$
			TransactionManager.instance().rollback(innerTransaction, e);
			// Records the query so the caller can report it; returning null tells the caller this
			// query produced no view.
			failures.add(query);
			return null;
		}
	}
	
	/**
	 * Disabled on the library tab itself; if every referenced source is already in the library,
	 * only a selection with queries has something left to add, and every referenced source must be
	 * exportable.
	 */
	private boolean canAddToLibrary() {
		QUserDataLibrary library = QUserDataLibrary.instance();
		boolean noNewDataSources = selection.getReferencedDataSources().allMatch(library::contains); 
		return selection.getTab() != libraryBrowser
				&& !selection.isEmpty()
				&& (!noNewDataSources || selection.includesQueries())
				&& selection.getReferencedDataSources().allMatch(IAggregatedDataSource::canExport);
	}
	
	private void addSelectedToLibrary() {
		if(canAddToLibrary()) {
			QUserDataLibrary library = QUserDataLibrary.instance();

			// A source conflicts when the library already holds a source under the same label but
			// not this source.
			Set<String> conflictedSources = selection.getSelectedDataSources()
					.filter(s -> library.getSource(s.getLabel()).isPresent() && !library.contains(s))
					.map(IAggregatedDataSource::getLabel)
					.collect(Collectors.toSet());
			
			Collection<String> sourceConflicts = conflictedSources.stream()
					.collect(Collectors.toCollection(TreeSet::new));

			// Adding each query's source label to conflictedSources first makes every label count
			// once: e.g. if source "Sales" was already collected, a selected query on "Sales"
			// short-circuits at add and adds no second line; a query whose source was not selected
			// adds an implied-source line naming both the label and the query.
			selection.getSelectedQueries(modelFrame)
					.filter(q -> conflictedSources.add(q.getSource().getLabel()) && library.getSource(q.getSource().getLabel()).isPresent() && !library.contains(q.getSource()))
					.map(q -> MessageFormat.format(Messages.getString("DataBrowserPane_ImpliedDataSource"), q.getSource().getLabel(), q.getName()))
					.forEach(sourceConflicts::add);
			
			// Any selected query whose name already exists in the library will be overwritten.
			List<String> queryConflicts = selection.getSelectedQueries(modelFrame)
					.filter(q -> library.getQuery(q.getName()).isPresent())
					.map(QImportQueryConfiguration::getName)
					.collect(Collectors.toList());
			
			if(!sourceConflicts.isEmpty() || !queryConflicts.isEmpty()) {
				String conflictList = "<html>"; //$NON-NLS-1$
				
				if(!sourceConflicts.isEmpty()) {
					// Looks up the library's own versions of the conflicting sources (present, by
					// the filter above) and checks whether any library query is linked to them,
					// which adds a warning that those queries are affected.
					boolean libraryHasAffectedQueries = selection.getReferencedDataSources()
							.filter(s -> library.getSource(s.getLabel()).isPresent() && !library.contains(s))
							.map(IAggregatedDataSource::getLabel)
							.map(library::getSource)
							.map(Optional::get)
							.flatMap(library::getQueriesLinkedTo)
							.findAny().isPresent();
					
					if(sourceConflicts.size() == 1) {
						conflictList += MessageFormat.format(Messages.getString("DataBrowserPane_SingleSourceOverwriteWarning"), sourceConflicts.iterator().next()); //$NON-NLS-1$
						if(libraryHasAffectedQueries) {
							conflictList += "<br>" + Messages.getString("DataBrowserPane_SingleSourceOverwriteQueryReferenceWarning"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						conflictList += Messages.getString("DataBrowserPane_MultipleSourceOverwriteWarning") + "<br> - " + String.join("<br> - ", sourceConflicts); //$NON-NLS-1$ //$NON-NLS-2$
						if(libraryHasAffectedQueries) {
							conflictList += "<br>" + Messages.getString("DataBrowserPane_MultipleSourceOverwriteQueryReferenceWarning"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					
					conflictList += "<br><br>"; //$NON-NLS-1$
				}
				
				if(!queryConflicts.isEmpty()) {
					if(queryConflicts.size() == 1) {
						conflictList += MessageFormat.format(Messages.getString("DataBrowserPane_SingleQueryOverwriteWarning"), queryConflicts.get(0)); //$NON-NLS-1$
					} else {
						conflictList += Messages.getString("DataBrowserPane_MultipleQueryOverwriteWarning") + "<br> - " + String.join("<br> - ", queryConflicts); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					conflictList += "<br><br>"; //$NON-NLS-1$
				}
				
				// One conflict in total gets the singular prompt, e.g. one source and no queries;
				// one source and one query get the plural prompt.
				if(sourceConflicts.size() + queryConflicts.size() == 1) {
					conflictList += Messages.getString("DataBrowserPane_SingleOverwritePrompt"); //$NON-NLS-1$
				} else {
					conflictList += Messages.getString("DataBrowserPane_MultipleOverwritePrompt"); //$NON-NLS-1$
				}
				
				conflictList += "</html>"; //$NON-NLS-1$
				
				// Anything other than OK abandons the add with the library unchanged.
				if(SOptionPane.showConfirmDialog(modelFrame.getFrame(), UIUtilities.createScrollableDialogBody(conflictList), Messages.getString("DataBrowserPane_LibraryAddConflictTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) { //$NON-NLS-1$
					return;
				}
			}
			
			try {
				// Failures are reported with their root cause message; update runs afterwards
				// either way.
				library.add(selection.getReferencedDataSources(), selection.getSelectedQueries(modelFrame));
			} catch (Exception e) {
				Throwable t = ExceptionUtilities.getRootCause(e);
				SOptionPane.showMessageDialog(modelFrame.getFrame(), MessageFormat.format(Messages.getString("DataBrowserPane_LibraryAddFailureMessage"), t.getMessage()), Messages.getString("DataBrowserPane_LibraryAddFailureTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			update();
		}
	}
	
	/**
	 * Export applies to model and library selections only, and every referenced source must be
	 * exportable.
	 */
	private boolean canExport() {
		return selection.getTab() != fileBrowser
				&& !selection.isEmpty()
				&& selection.getReferencedDataSources().allMatch(IAggregatedDataSource::canExport);
	}
	
	private void exportSelected() {
		XFileChooser importChooser = SubxFileChooserFactory.create(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(IMPORT_FILE_DESCRIPTION, IMPORT_FILE_EXTENSION);
		importChooser.setFileFilter(filter);
		// The loop shows the chooser again when the user declines to overwrite, and ends after one
		// write attempt whether or not it succeeded.
		while(importChooser.showFileChooser(this, 1) == JFileChooser.APPROVE_OPTION) {
			File importFile = importChooser.getSelectedFile();
			// The comparison is exact, so "data" becomes "data.imp", "data.txt" becomes
			// "data.txt.imp", and "data.IMP" becomes "data.IMP.imp".
			if(!Objects.equals(FilenameUtils.getExtension(importFile.getName()), IMPORT_FILE_EXTENSION)) {
				importFile = new File(importFile.toString() + "." + IMPORT_FILE_EXTENSION); //$NON-NLS-1$
			}
			if(!importFile.exists() || SOptionPane.showConfirmDialog(this, "Overwrite existing file?", "Overwrite?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { //$NON-NLS-1$ //$NON-NLS-2$
				List<IAggregatedDataSource> sources = selection.getReferencedDataSources().collect(Collectors.toList());
				List<QImportQueryConfiguration> queries = selection.getSelectedQueries(modelFrame).collect(Collectors.toList());
				try {
					new ImportLibrary().withSources(sources).withQueries(queries).saveToFile(importFile);
				} catch (Exception e) {
					Throwable root = ExceptionUtilities.getRootCause(e);
					StaticLoggerFactory.getLogger(getClass()).warn("Error writing to export file: {}", root.getMessage());
					// An IOException gets the file-writing message; any other exception gets the
					// generic one.
					String message = e instanceof IOException ? Messages.getString("DataBrowserPane_ExportFailureMessage") : Messages.getString("DataBrowserPane_GenericExportFailure"); //$NON-NLS-1$ //$NON-NLS-2$
					SOptionPane.showMessageDialog(this, message, Messages.getString("DataBrowserPane_ExportFailureTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
				}
				break;
			}
		}
	}

	/**
	 * Creates a tree browser lazily from the registry on first request for a source and reuses it
	 * afterwards.
	 */
	public IDataSourceTreeBrowser getBrowser(IAggregatedDataSource source) {
		IDataSourceTreeBrowser browser = browsers.get(source);
		if (browser == null) {
			browser = IDataSourceTreeBrowser.cRegistry.getBrowser(source);
			// The source's changes refresh the actions, which may then apply differently.
			browser.setContext(source, this::update);
			browsers.put(source, browser);
		}
		return browser;
	}

	public Stream<IAggregatedDataSource> getAllDataSources() {
		// Sorts the manager's sources by label inside the pane's session.
		return getSession().performOperation(() -> manager.getDataSources().stream().sorted(Comparator.comparing(IAggregatedDataSource::getLabel)));
	}

	public Stream<QAggregationMatrix> getMatricesForSource(IAggregatedDataSource source) {
		return getSession().performOperation(() -> manager.getReferences(source).stream());
	}
	
	public Stream<QAggregationMatrix> getImportMatrices() {
		// Keeps only accessible matrices that offer the aggregation interface and already have a
		// data source.
		return getSession().performOperation(() -> ((QInternalModelDocument)modelFrame.getModelDocument()).getAccessibleMatrices().stream()
				.map(m -> m.getInterface(QAggregationMatrix.class))
				.filter(Objects::nonNull).filter(m -> m.getDataSource() != null));
	}
	
	protected XSession getSession() {
		// Falls back to the default session when the frame has none.
		return modelFrame.getSession() != null ? modelFrame.getSession() : CurrentSession.cDefaultSession;
	}
	
	/**
	 * Only whole data sources may be removed: any selected matrix disables the action, and every
	 * selected source must be removable.
	 */
	private boolean canRemoveDataSources() {
		return selection.getTab() == modelBrowser
				&& !selection.isEmpty()
				&& !selection.getSelectedMatrices().findAny().isPresent()
				&& selection.getSelectedDataSources().allMatch(manager::canRemoveDataSource);
	}
	
	private void removeDataSources() {
		// The selection is cleared only when the remover reports that the sources were removed.
		if(canRemoveDataSources() && DataSourceRemover.removeDataSources(modelFrame, selection.getSelectedDataSources().collect(Collectors.toList()))) {
			clearSelection();
		}
	}
	
	/**
	 * Needs at least one selected matrix on the model tab, and all selected matrices must allow
	 * changing their aggregation.
	 */
	private boolean canDisconnectDataSource() {
		return selection.getTab() == modelBrowser
				&& selection.getSelectedMatrices().count() > 0L
				&& selection.getSelectedMatrices().allMatch(QAggregationMatrix::canModifyAggregation);
	}
	
	private void disconnectDataSource() {
		if(canDisconnectDataSource()) {
			// All selected matrices are unlinked in one undoable step.
			modelFrame.perform(Messages.getString("DataBrowserPane_DisconnectDataSourceUndoName"), (VoidOperation)() -> selection.getSelectedMatrices().forEach(QAggregationMatrix::unlink)); //$NON-NLS-1$
		}
	}
	
	private boolean canRemoveFromLibrary() {
		return selection.getTab() == libraryBrowser
				&& !selection.isEmpty();
	}
	
	private void removeFromLibrary() {
		if(canRemoveFromLibrary()) {
			try {
				QUserDataLibrary library = QUserDataLibrary.instance();
				// Collects library queries linked to the selected sources that are not themselves
				// selected, formatted as "name (source label)" and sorted, e.g. "Q1 (Sales)", so
				// the prompt can list what removing their source will affect.
				List<String> orphans = selection.getSelectedDataSources()
					.flatMap(library::getQueriesLinkedTo)
					.filter(q -> !selection.getSelectedQueries(modelFrame).anyMatch(sel -> Objects.equals(q, sel)))
					.map(q -> MessageFormat.format("{0} ({1})", q.getName(), q.getSource().getLabel())) //$NON-NLS-1$
					.sorted()
					.collect(Collectors.toList());
				
				String message = "<html>" + Messages.getString("DataBrowserPane_LibraryRemovalConfirmationPrompt"); //$NON-NLS-1$ //$NON-NLS-2$
				if(!orphans.isEmpty()) {
					message += "<br><br>" + Messages.getString("DataBrowserPane_LinkedQueryLibraryRemovalWarning") + "<br> - "; //$NON-NLS-1$ //$NON-NLS-2$
					message += String.join("<br> - ", orphans); //$NON-NLS-1$
				}
				message += "</html>"; //$NON-NLS-1$
				
				// Only OK removes anything, and the selection is cleared afterwards because the
				// removed nodes leave the tree.
				if(SOptionPane.showConfirmDialog(modelFrame.getFrame(), UIUtilities.createScrollableDialogBody(message), Messages.getString("DataBrowserPane_LibraryRemovalConfirmationPromptTitle"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) { //$NON-NLS-1$
					library.remove(selection.getSelectedDataSources(), selection.getSelectedQueries(modelFrame));
					clearSelection();
				}
			} catch (Exception e) {
				Throwable t = ExceptionUtilities.getRootCause(e);
				SOptionPane.showMessageDialog(modelFrame.getFrame(), MessageFormat.format(Messages.getString("DataBrowserPane_LibraryRemovalFailureMessage"), t.getMessage()), Messages.getString("DataBrowserPane_LibraryRemovalFailureTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	public void clearSelection() {
		// Passing no paths yields an empty selection bound to the tab currently showing.
		setCurrentSelection(new DataBrowserSelection(null, (Browser)tabPane.getSelectedComponent(), this));
		update();
	}
	
	public void setCurrentSelection(DataBrowserSelection dataSourceTreeSelection) {
		this.selection = dataSourceTreeSelection;
		// When exactly one matrix is selected, its existing tab is brought forward if it is
		// visible; findUIForView is called without creation so no view is opened.
		if(selection.getSelectedMatrices().count() == 1L) {
			selection.getSelectedMatrices().findAny()
				.map(matrix -> modelFrame.getModelDocument().getModelingMatrixViewFor(matrix.getMatrix()))
				.map(view -> modelFrame.findUIForView(view, false))
				.filter(QTabView::isVisible)
				.ifPresent(tab -> tab.setSelected(true));
		}
		
		bringToFront(selection.tab);
		update();
	}
	
	public void bringToFront(Browser tab) {
	}
	
	public XAggregatedDataSourceManager getManager() {
		return manager;
	}
	
	/**
	 * Wraps one tree with its delete key binding, context menu, mouse handling, tooltip
	 * registration and automatic expansion of data source nodes.
	 */
	public class Browser extends JPanel {
		private String title;
		private JTree browserTree;
		
		public Browser(String title, BrowserModel model, JComponent topComponent, String topComponentLayout, Action deleteAction, boolean editable, LocalContextMenu contextMenu) {
			this.title = title;
			browserTree = new DataBrowserTree(model, DataBrowserPane.this::getBrowser);
			
			// Delete and Backspace share one action map key, so both trigger the same action.
			if(deleteAction != null) {
				String deleteActionName = "delete-action"; //$NON-NLS-1$
				browserTree.getActionMap().put(deleteActionName, deleteAction);
				browserTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteActionName);
				browserTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), deleteActionName);
			}
			contextMenu.wire(browserTree);
			
			browserTree.setEditable(editable);
			browserTree.setShowsRootHandles(true);
			browserTree.setRowHeight(20);
			browserTree.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			browserTree.addTreeSelectionListener(e -> updateSelection());
			browserTree.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// A press outside any row clears the tree selection; pressing in a tab whose
					// tree is not the current selection's tab makes it current even when no
					// selection event fires.
					int row = browserTree.getRowForLocation(e.getX(), e.getY());
					if(row < 0) {
						browserTree.clearSelection();
					}
					
					if(selection.getTab() != Browser.this) {
						updateSelection();
					}
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click on a single selected matrix opens its view, creating it if
					// needed, and shows it.
					if(e.getClickCount() == 2 && selection.getSelectedMatrices().count() == 1L) {
						selection.getSelectedMatrices().findAny().map(matrix -> modelFrame.getModelDocument().getModelingMatrixViewFor(matrix.getMatrix()))
							.map(view -> modelFrame.findUIForView(view, true))
							.ifPresent(tab -> tab.setVisible(true));
					}
				}
			});
			browserTree.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					DataBrowserPane.this.update();
				}
			});
			
			// Expands every source node at construction so its references show without a click.
			for(IAggregatedDataSource source : model.getSources()) {
				browserTree.expandPath(new TreePath(new Object[] { model.getRoot(), source }));
			}
			
			browserTree.getModel().addTreeModelListener(new TreeModelListener() {
				@Override
				public void treeStructureChanged(TreeModelEvent e) { }
				
				@Override
				public void treeNodesRemoved(TreeModelEvent e) { }
				
				@Override
				public void treeNodesInserted(TreeModelEvent e) {
					// Expansion is deferred until the tree has processed the insertion; under a
					// source node that node is expanded, otherwise each inserted child is expanded
					// as a root-level source.
					SwingUtilities.invokeLater(() -> {
						TreePath parentPath = e.getTreePath();
						if(parentPath.getLastPathComponent() instanceof IAggregatedDataSource) {
							browserTree.expandPath(parentPath);
						} else {
							for(Object source : e.getChildren()) {
								browserTree.expandPath(new TreePath(new Object[] { model.getRoot(), source }));
							}
						}
					});
				}
				
				@Override
				public void treeNodesChanged(TreeModelEvent e) { }
			});
			
			// Without a top component the tree gets a larger top inset; MigLayout reads the four
			// values as top, left, bottom, right.
			String insets = topComponent == null ? "10 4 4 4" : "4 4 4 4"; //$NON-NLS-1$ //$NON-NLS-2$
			setLayout(new MigLayout("insets " + insets + ", wrap")); //$NON-NLS-1$
			if(topComponent != null) {
				add(topComponent, topComponentLayout);
			}
			add(new JScrollPane(browserTree), "push, grow"); //$NON-NLS-1$
		}
		
		private void updateSelection() {
			setCurrentSelection(new DataBrowserSelection(browserTree.getSelectionPaths(), this, DataBrowserPane.this));
		}
		
		public String getTitle() {
			return title;
		}
		
		@Override
		public void addNotify() {
			super.addNotify();
			ToolTipManager.sharedInstance().registerComponent(browserTree);
		}
		
		@Override
		public void removeNotify() {
			ToolTipManager.sharedInstance().unregisterComponent(browserTree);
			super.removeNotify();
		}
	}
	
	/**
	 * Shapes a three-level tree: a private root object, the data sources below it, and each
	 * source's references below those, which are always leaves.
	 */
	private abstract class BrowserModel extends SimpleTreeModel.Model {
		/**
		 * The root is a plain sentinel matched by identity in getChildrenOf and isLeaf.
		 */
		private Object root = new Object();
		
		protected BrowserModel() { }
		
		protected abstract List<IAggregatedDataSource> getSources();
		protected abstract Stream<? extends IHasSource> getReferences(IAggregatedDataSource source);
		
		@Override
		public List<? extends Object> getChildrenOf(Object parent) {
			if(parent == root) {
				return getSources();
			} else if(parent instanceof IAggregatedDataSource) {
				return getReferences(((IAggregatedDataSource)parent)).collect(Collectors.toList());
			} else {
				return Collections.emptyList();
			}
		}
		
		@Override
		public boolean isLeaf(Object parent) {
			return parent != root && !(parent instanceof IAggregatedDataSource);
		}
		
		@Override
		public Object getRoot() {
			return root;
		}
		
		@Override
		public String getLabel(Object value) {
			// A matrix node shows its query name and matrix name, e.g. "Q1 - Sales"; unrecognized
			// nodes get an empty label.
			if(value instanceof IAggregatedDataSource) {
				return ((IAggregatedDataSource)value).getLabel();
			} else if(value instanceof QAggregationMatrix) {
				QMatrix matrix = ((QAggregationMatrix)value).getMatrix();
				String queryName = XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).getNameForQuery(matrix);
				return MessageFormat.format("{0} - {1}", queryName, matrix.getName()); //$NON-NLS-1$
			} else if(value instanceof QImportQueryConfiguration) {
				return ((QImportQueryConfiguration)value).getName();
			} else {
				return "";  //$NON-NLS-1$
			}
		}
		
		@Override
		public void setModelValue(Object node, Object value) {
			String name = value.toString();
			// The action taken depends on the current selection's tab rather than on this model;
			// renames on the file tab are ignored.
			if(selection.getTab() == modelBrowser) {
				if(node instanceof IAggregatedDataSource) {
					IAggregatedDataSource source = (IAggregatedDataSource)node;
					modelFrame.perform(Messages.getString("DataBrowserPane_SetDataSourceNameUndoName"), (VoidOperation)() -> { //$NON-NLS-1$
						String oldName = source.getLabel();
						try {					
							source.setLabel(name);
							// The manager may return a different existing source with the same
							// configuration, in which case every matrix of the renamed source is
							// moved to it; a rejected rename restores the old label.
							IAggregatedDataSource existing = manager.updateDataSource(source);
							if(existing != source) {
								for(QAggregationMatrix matrix : manager.getReferences(source)) {
									matrix.setDataSource(existing);
								}
							}
						} catch (AggregatorRuntimeException are) {
							source.setLabel(oldName);
						}
					});
				} else if(node instanceof QAggregationMatrix && manager.isLegalNameForQuery(name)) {
					modelFrame.perform(Messages.getString("DataBrowserPane_SetQueryNameUndoName"), (VoidOperation)() -> manager.setNameForQuery(((QAggregationMatrix)node).getMatrix(), name)); //$NON-NLS-1$
				}
			} else if(selection.getTab() == libraryBrowser) {
				// A library rename happens only when no source with that name exists there, and
				// listeners are then told of the change.
				if(node instanceof IAggregatedDataSource && !QUserDataLibrary.instance().getSource(name).isPresent()) {
					((IAggregatedDataSource)node).setLabel(name);
					QUserDataLibrary.instance().notifyNameChanged((IAggregatedDataSource)node);
				} else if(node instanceof QImportQueryConfiguration && !QUserDataLibrary.instance().getQuery(name).isPresent()) {
					((QImportQueryConfiguration)node).name(name);
					QUserDataLibrary.instance().notifyNameChanged((QImportQueryConfiguration)node);
				}
			}
		}
	}
	
	private class LocalBrowserModel extends BrowserModel {
		
		/**
		 * Each listener only refreshes the tree; they are held in fields because they are
		 * registered through weak-reference wrappers and would otherwise be collected.
		 */
		private XUndoManager.Listener undoListener = new XUndoManager.Listener() {
			@Override public void undoManagerDidUndo(XUndoManager sender, ITransaction transaction) { notifyTreeChanged(); }
			@Override public void undoManagerDidRedo(XUndoManager sender, ITransaction transaction) { notifyTreeChanged(); }
		};
		
		private XTransactionManager.Listener rollbackListener = new XTransactionManager.ListenerAdapter() {
			@Override
			public void transactionDidRollback(XTransactionManager sender, ITransaction transaction) {
				// Rollbacks are global, so only those whose current session role context is this
				// model trigger a refresh.
				IGrantContext context = CurrentSession.getThreadCurrentSession().getRole().getContext();
				if(context == modelFrame.getModel()) {
					notifyTreeChanged();
				}
			}
		};
		
		private IListener managerListener = new XAggregatedDataSourceManager.Listener() {
			
			@Override
			public void dataSourcesDidChange(XAggregatedDataSourceManager sender) { notifyTreeChanged(); }
			
			@Override
			public void dataSourceDidChange(XAggregatedDataSourceManager sender, IAggregatedDataSource source) { notifyTreeChanged(); }
			
			@Override
			public void queryNameChanged(XAggregatedDataSourceManager sender, QAggregationMatrix query) {
				notifyTreeChanged();
			}
			
			@Override
			public void queryAdded(XAggregatedDataSourceManager sender, QAggregationMatrix query) { notifyTreeChanged(); }
			
			@Override
			public void queryUnlinked(XAggregatedDataSourceManager sender, QAggregationMatrix query, IAggregatedDataSource source) { notifyTreeChanged(); }
		};
		
		private IListener modelListener = new QModel.ListenerAdapter() {
			@Override
			public void matrixDidRemove(QModel sender, QMatrix matrix) {
				notifyTreeChanged();
			}
			
			@Override
			public void matrixNameChanged(QModel sender, QMatrix matrix, String oldName, String newName) {
				notifyTreeChanged();
			}
		};
		private IListener frameListener = new QModelDocumentFrame.ListenerAdapter() {
			public void roleChanged(QModelDocumentFrame sender) {
				notifyTreeChanged();
			}
		};
		
		public LocalBrowserModel() {
			super();
			manager.addListener(WeakReferenceListener.create(managerListener));
			modelFrame.getModel().addListener(WeakReferenceListener.create(modelListener));
			modelFrame.getModelDocument().getUndoManager().addListener(WeakReferenceListener.create(undoListener));
			modelFrame.addListener(WeakReferenceListener.create(frameListener));
			XTransactionManager.cInstance.addListener(WeakReferenceListener.create(rollbackListener));
			// Refreshes once after registration so the tree reflects the current sources.
			notifyTreeChanged();
		}
		
		@Override
		protected List<IAggregatedDataSource> getSources() { return manager.getDataSources().stream()
				.filter(ds -> shouldShow(ds)).collect(Collectors.toList()); }
		
		/*
		 * Filter out the clipboard text data source from this view.  It must remain valid, but should not be 
		 * visible in the user interface. 
		 */
		private boolean shouldShow(IAggregatedDataSource ds) {
			if (ds instanceof ColumnStoreAggregatedDataSource) {
				return !"clipboard-text-data".equals(((ColumnStoreAggregatedDataSource)ds).getDataSourceFactoryId()); //$NON-NLS-1$
			}
			// Every source that is not a column-store source is shown.
			return true;
		}
		
		@Override
		protected Stream<QAggregationMatrix> getReferences(IAggregatedDataSource source) { return getMatricesForSource(source); }
	}
	
	/**
	 * Serves tabs backed by an import library; with no library set the tree is empty.
	 */
	private abstract class LibraryBasedModel extends BrowserModel {
		protected ImportLibrary library;
		
		protected LibraryBasedModel() {
			super();
			notifyTreeChanged();
		}
		
		/**
		 * Replacing the library refreshes the whole tree.
		 */
		protected void setLibrary(ImportLibrary library) {
			this.library = library;
			notifyTreeChanged();
		}
		
		@Override
		protected List<IAggregatedDataSource> getSources() { return library == null ?
				Collections.emptyList() :
					library.getSources(); }
		
		@Override
		protected Stream<QImportQueryConfiguration> getReferences(IAggregatedDataSource source) { return library == null ?
				Stream.empty() :
					library.getQueriesLinkedTo(source); }
	}
	
	private class LibraryBrowserModel extends LibraryBasedModel {
		
		private QUserDataLibrary.Listener listener = new QUserDataLibrary.Listener() {
			@Override public void libraryUpdated() { notifyTreeChanged(); }
			@Override public void sourceNameChanged(IAggregatedDataSource source) { notifyTreeChanged(); }
			@Override public void queryNameChanged(QImportQueryConfiguration query) { notifyTreeChanged(); }
		};
		
		public LibraryBrowserModel() {
			super();
			// The library tab shows the shared user library and refreshes on any library change or
			// rename.
			library = (ImportLibrary)QUserDataLibrary.instance();
			QUserDataLibrary.instance().addListener(WeakReferenceListener.create(listener));
		}
	}
	
	private class FileBrowserModel extends LibraryBasedModel {
		
		private File file;
		
		private FileBrowserModel() {
			super();
		}
		
		public File getFile() {
			return file;
		}
		
		/**
		 * The file is stored before reading, so after a read failure the field shows the new file
		 * while the tree keeps the previous library; a null file clears the tree.
		 */
		public void setFile(File file) {
			this.file = file;
			try {
				setLibrary(file == null ? null : ImportLibrary.readFromFile(file));
			} catch (IOException ioe) {
				SOptionPane.showMessageDialog(DataBrowserPane.this, Messages.getString("DataBrowserPane_ImportFromFileFailureMessage"), Messages.getString("DataBrowserPane_ImportFromFileFailureTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Also used by addQueryToModel to find the matrix validator.
	 */
	public QModelDocumentFrame getModelFrame() {
		return modelFrame;
	}
}
