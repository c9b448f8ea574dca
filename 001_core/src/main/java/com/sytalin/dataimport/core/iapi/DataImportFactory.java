package com.sytalin.dataimport.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;

import java.util.List;
import java.util.stream.Collectors;

public class DataImportFactory {

	/**
	 * Creates, sets up and returns a new matrix, backed by the given data source
	 * 
	 * @param model         the QModel the matrix belongs to
	 * @param dataSource    the data source backing the new matrix
	 * @param newMatrixName the name of the new matrix
	 * @return the new matrix
	 * 
	 */
	public static QMatrix createDataImportMatrix(QModel model, IAggregatedDataSource dataSource, String newMatrixName) {
		// Calculation stays stopped while the matrix is created and configured, and resumes only
		// after the data source is set.
		model.stopCalculation();
		// Requires the model to be a QInternalModel; any other implementation throws
		// ClassCastException.
		final QMatrix matrix = ((QInternalModel) model).createEmptyMatrix(newMatrixName);
		QInternalAggregationMatrix aggregationMatrix = matrix.getInterface(QInternalAggregationMatrix.class);

		// Mark the configuration as new
		aggregationMatrix.setNewConfiguration(true);
		// A new matrix takes row inclusion from the user preference. setupExistingMatrix always
		// turns it off and setup2DTable always turns it on.
		aggregationMatrix.setAutoIncludeAllRows(XDataNavPreferences.getPreferences().isCreateWithAllRows());
		aggregationMatrix.setDataSource(dataSource);
		model.startCalculation();
		return matrix;
	}

	public static void setupExistingMatrix(QMatrix targetMatrix, IAggregatedDataSource newDataSource) {
		QInternalAggregationMatrix aggregationMatrix = (QInternalAggregationMatrix) QAggregationMatrix
				.getAggregationMatrix(targetMatrix);
		aggregationMatrix.setNewConfiguration(true);
		aggregationMatrix.setAutoIncludeAllRows(false);
		aggregationMatrix.setDataSource(newDataSource);
	}

	/**
	 * Setup or create a new 2D style table in the given matrix.
	 */
	public static void setup2DTable(QMatrix matrix, List<? extends IAggregationField> selectedFields) {
		// A null matrix or an empty field list does nothing. A null list throws.
		if (matrix == null || selectedFields.size() <= 0)
			return;

		matrix.getModel().stopCalculation();
		QAggregationMatrix aggregationMatrix = matrix.getInterface(QAggregationMatrix.class);

		// Auto-update is off while the data item category is built and is turned back on
		// afterwards.
		aggregationMatrix.setAutoUpdate(false);

		// Always include all rows
		aggregationMatrix.setAutoIncludeAllRows(true);

		// The table comes from the first field, so all selected fields are expected to belong to
		// that same table.
		IAggregationTable table = selectedFields.get(0).getTable();
		IAggregationField sourceRowField = table.getRowField();
		// Skips the table's row field and fields without a default summarizer. Each remaining
		// field gets its own summarizer from create().
		List<SummarizedField> summarizedFields = selectedFields.stream()
				.filter(f -> f != sourceRowField && f.getDefaultSummarizer() != null)
				.map(f -> new SummarizedField(f, (ISummarizer) f.getDefaultSummarizer().create())).collect(Collectors.toList());

		// If nothing is left to summarize, no category is created, but auto-update and calculation
		// are still restored.
		if (!summarizedFields.isEmpty())
			aggregationMatrix.createDataItemCategory(summarizedFields);

		aggregationMatrix.setAutoUpdate(true);
		matrix.getModel().startCalculation();
	}

}
