/*
 * Dialog pane that turns a two-dimensional data source into an aggregated data source and imports
 * it into a new or an existing matrix. The static entry points create the source from a provider,
 * put the pane in a dialog and show it. The bottom panel adds a combo of eligible target matrices
 * and a checkbox that opens field mapping afterwards. On OK, performOKAsync builds the aggregated
 * source and checks the target again. afterOK then registers the source inside a long transaction,
 * refreshes its data in a background task, creates or sets up the matrix, opens its view, and
 * commits or rolls back.
 */
package com.sytalin.dataimport.ui.internal.source;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.dataimport.core.api.IAggregatedDataSourceProducer;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.internal.matrix.CategoryToFieldMappingPanel;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.sytalin.datalink.core.api.QDataLinkManager;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.iapi.audit.CompoundAuditRecord;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.util.Platform;

public class CreateDataSourcePane extends DataSourceConfigurationPane {

	public static void showDataSourceConfigurationPane(Component parent, QModelDocumentFrame frame, TwoDimensionalDataSourceProvider dataSourceProvider) {
		SubxDialog dialog = SubxDialog.createDialog(parent,
			MessageFormat.format(Messages.getString("DataSourceConfigurationPane.DialogTitle"), dataSourceProvider.getLabel()), //$NON-NLS-1$
			true);

		ITwoDimensionalDataSource dataSource = dataSourceProvider.createSource();
		showDataSourceConfigurationPane(dialog, frame, dataSource, dataSourceProvider.getLabel());
	}

	public static void showDataSourceConfigurationPane(SubxDialog dialog, QModelDocumentFrame parent, ITwoDimensionalDataSource dataSource,
			String name) {
		DataSourceConfigurationPane pane = new CreateDataSourcePane(parent, dataSource, name);
		pane.setDialog(dialog);
		dialog.setContentPane(pane);
		// The minimum size is set before pack(), so the dialog never packs smaller than 600x300.
		dialog.setMinimumSize(new Dimension(600, 300));
		dialog.pack();
		dialog.centerToOwner();
		dialog.setVisible(true);
	}

	private MatrixEntry selectedMatrix;
	private boolean mapOnFinish = false;

	public CreateDataSourcePane(QModelDocumentFrame parent, ITwoDimensionalDataSource twoDdataSource, String name) {
		super(parent, null, null, twoDdataSource, name);
		// An entry holding null stands for "create a new matrix" and is the default choice.
		selectedMatrix = new MatrixEntry(null);
		update();
	}

	@Override
	protected JPanel createBottomButtonPanel() {
		JPanel bottomPanel = new JPanel(new MigLayout("insets 0"));
		bottomPanel.setBorder(null);

		JLabel label = new JLabel(Messages.getString("CreateDataSourcePane.ImportIntoMatrixLabel"));
		label.setFont(label.getFont().deriveFont(Font.BOLD, 12.0f));

		// The label gap is 14 on OS X and 10 elsewhere.
		String gapx = Platform.isOSX ? "gapx 14" : "gapx 10";
		bottomPanel.add(label, gapx + ", split");

		// The combo is enabled only when there are at least two candidates, meaning at least one
		// existing matrix besides the new-matrix entry.
		ValueAction<MatrixEntry> importIntoAction = new ValueAction<MatrixEntry>(this::getSelectedMatrix, this::setSelectedMatrix)
			.setOptionsGetter(this::getMatrixCandidates)
			.setEnabler(this::canSelectMatrix);
		ComboBox<MatrixEntry> box = new ComboBox<MatrixEntry>(importIntoAction)
			.setEnsureOptionPresent(false)
			.setForceValidSelection(true);
		box.setBlankOnDisable(false);
		bottomPanel.add(box, "");

		CheckBox checkBox = new CheckBox(new ValueAction<Boolean>(
			() -> mapOnFinish && canMapOnFinish(), v -> mapOnFinish = v).setEnabler(this::canMapOnFinish));
		checkBox.setText(Messages.getString("CreateDataSourcePane.ShowDialogText"));
		checkBox.setToolTipText(Messages.getString("CreateDataSourcePane.ShowDialogTip"));
		bottomPanel.add(checkBox, "wrap");

		bottomPanel.add(super.createBottomButtonPanel(), "spanx, pushx, growx, alignx right");
		return bottomPanel;
	}

	private boolean canSelectMatrix() {
		return getMatrixCandidates().size() > 1;
	}

	private MatrixEntry getSelectedMatrix() {
		return selectedMatrix;
	}

	private void setSelectedMatrix(MatrixEntry matrixEntry) {
		selectedMatrix = matrixEntry;
	}

	private List<MatrixEntry> getMatrixCandidates() {
		// Eligible matrices are sorted, and then the null entry is put first so "new matrix"
		// always leads the list. With two eligible matrices the list holds three entries.
		List<MatrixEntry> matrices = modelFrame.getModel().getMatrices().stream()
			.filter(this::canCreateImport)
			.map(MatrixEntry::new)
			.sorted()
			.collect(Collectors.toList());
		matrices.add(0, new MatrixEntry(null));
		return matrices;
	}

	private boolean canMapOnFinish() {
		// Mapping needs an existing matrix with at least one category; a new matrix never
		// qualifies.
		return selectedMatrix != null && selectedMatrix.getMatrix() != null && !selectedMatrix.getMatrix().getCategories().isEmpty();
	}

	private boolean canCreateImport(QMatrix matrix) {
		AggregationMatrix aggregationMatrix =
				(AggregationMatrix) QAggregationMatrix.getAggregationMatrix(matrix);
		// A matrix is eligible only if it has no data link and no data source yet, the config
		// panel exists and accepts it, and none of its categories is a row category of its
		// aggregation matrix.
		return !QDataLinkManager.cInstance.hasDataLink(matrix) &&
				aggregationMatrix.getDataSource() == null &&
				configPanel != null && configPanel.canImportInto(matrix) &&
				matrix
					.getCategories()
					.stream()
					.noneMatch(cat -> aggregationMatrix.isRowCategory((QDataImportCategory) cat.getInterface(QQuantizedCategory.class)));
	}

	@Override
	protected String getProgressMessage() {
		return Messages.getString("DataSourceConfigurationPane.ImportProgressTitle");
	}

	@Override
	protected void performOKAsync() throws IOException {
		// The chosen matrix is checked again here; if it has become ineligible, the import falls
		// back to a new matrix.
		dataSource = createAggregatedDataSource();

		if(selectedMatrix.getMatrix() != null) {
			if(!canCreateImport(selectedMatrix.getMatrix())) {
				selectedMatrix = new MatrixEntry(null);
			}
		}
	}

	private IAggregatedDataSource createAggregatedDataSource() throws IOException {
		ITwoDimensionalDataSource data2dSource =  getDataSource();
		// A source that produces its own aggregated source is asked for it; any other source is
		// wrapped. The result also replaces the inherited field and takes the name given to the
		// pane.
		if (data2dSource instanceof IAggregatedDataSourceProducer) {
			var producer = (IAggregatedDataSourceProducer) data2dSource;
			dataSource = producer.createDataSource();
		} else {
			dataSource = XTwoDimensionalDataAggregatedDataSource.cFactory.create(data2dSource);
		}
		dataSource.setLabel(dataSourceName);
		return dataSource;
	}

	@Override
	protected void afterOK() {
		super.afterOK();
		installDataSourceWithProgress();
	}

	protected void installDataSourceWithProgress() {
		// Begin an overall transaction
		var transaction = modelFrame.beginLongTransaction(Messages.getString("DataSourceConfigurationPane.CreateMatrixUndoName")); //$NON-NLS-1$

		var manager = XAggregatedDataSourceManager.cFactory.getManager(modelFrame.getModel());
		// The manager returns the instance to keep, and the field is switched to it.
		dataSource = manager.addDataSource(dataSource);

		AsyncUtilities.run(modelFrame.getFrame(),
			Messages.getString("CreateDataSourcePane_LoadingDataProgressTitle"),
			VoidAsyncTask.create(
				() -> {
					// Only wrapped sources are refreshed here; sources built by a producer are
					// left as they are.
					if (dataSource instanceof XTwoDimensionalDataAggregatedDataSource) {
						dataSource.refresh();
					}
				},
				() -> {
					// This record is ended later on
					var auditRecord = CompoundAuditRecord.beginCompoundRecord(Messages.getString("DataSourceConfigurationPane.CreateMatrixUndoName")); //$NON-NLS-1$
					try {
						var matrixView = createDataImportMatrix();
						var view = modelFrame.findUIForView(matrixView, true);

						var matrixUi = (DataImportMatrixViewUI) view.getView();
						matrixUi.setDataSource(dataSource);
						matrixUi.showDataImportConfiguration();
						if (modelFrame.getModelBrowser() != null) {
							var browserNode = modelFrame.getModelDocument().findDocumentViewNode(matrixView);
							modelFrame.getModelBrowser().setSelectedDocumentNode(browserNode);
						}
						view.setVisible(true);
						// The record is nulled after ending so the finally block does not end it a
						// second time; when an exception comes earlier, the finally block ends it.
						auditRecord.endRecord(); auditRecord = null;

						// The commit happens only after the view is set up; any exception rolls
						// the transaction back and is rethrown.
						transaction.commit();
					} catch (Exception e) {
						transaction.rollback();
						throw e;
					} finally {
						if (auditRecord != null) {
							auditRecord.endRecord();
						}
					}

					// The mapping dialog opens after the commit, using the matrix that
					// createDataImportMatrix stored.
					if (mapOnFinish && canMapOnFinish()) {
						CategoryToFieldMappingPanel.showFieldRendezvousPanel(modelFrame, dataSource, matrix, true);
					}
				}));
	}

	private QModelingMatrixView createDataImportMatrix() {
		QModelDocument doc = modelFrame.getModelDocument();

		// An existing matrix is reconfigured for the source; otherwise a new matrix is created
		// with the localized default name. Either way the inherited matrix field is set, and the
		// mapping step reads it.
		if (selectedMatrix.getMatrix() != null) {
			matrix = selectedMatrix.getMatrix();
			DataImportFactory.setupExistingMatrix(matrix, dataSource);
		} else {
			matrix = DataImportFactory.createDataImportMatrix(doc.getModel(), dataSource, Messages.getString("DataSourceConfigurationPane.DataMatrixName")); //$NON-NLS-1$
		}

		return doc.getModelingMatrixViewFor(matrix);
	}
}
