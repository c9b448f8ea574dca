package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.problems.Problem.Level;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.iapi.sink.matrix.Matrix2DDataSink;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;

import java.util.List;

/**
 * A converter for a DataLink of type Matrix2DDataSink.
 */
public class Matrix2DSinkConverter extends DataLinkConverter {

    /**
     * Create a Matrix2DSinkConverter
     * 
     * @param matrix the QMatrix to convert
     * @param link the QDataLink which acts as the import link
     * @param document the QModelDocument in which the matrix resides
     */
    protected Matrix2DSinkConverter(QMatrix matrix, QDataLink link, QModelDocument document) {
        super(matrix, link, document);
    }

    @Override
    protected void checkDataSink(List<ConversionProblem> feedback, ITwoDimensionalDataSource source, ITwoDimensionalDataSink dataSink) {
        Matrix2DDataSink m2dSink = (Matrix2DDataSink)dataSink;
        // Every check depends on first-column names. The duplicate-name warning is always added in
        // that case, and without it nothing is reported.
        if (m2dSink.getUseFirstColumnNames()) {
            // Row categories are the columns
            // Check for duplicate names
            feedback.add(new ConversionProblem(Level.WARNING, Messages.getString("Matrix2DSinkConverter.DuplicateNamesWarning"), Messages.getString("Matrix2DSinkConverter.WarningDetail"))); 
            // A row category without an import name is an error here, though convert2DMatrix can
            // still pass it through rendezvous.
            for (QCategory cat : matrix.getCategories()) {
                // Check for missing 'import names on the row categories'
                String dim = (String)cat.get(Matrix2DDataSink.cImportCategoryLocationKey);
                if ("row".equals(dim)) {
                    String fldName = cat.get(Matrix2DDataSink.cImportNameKey);
                    if (fldName == null) {
                        feedback.add(new ConversionProblem(Level.ERROR, Messages.getString("Matrix2DSinkConverter.MissingImportName")));
                    }
                }
            }
            if (m2dSink.isAppendDataOnUpdate()) {
                feedback.add(new ConversionProblem(Level.WARNING, Messages.getString("Matrix2DSinkConverter.AppendRowsConflictMsg"), 
                        Messages.getString("Matrix2DSinkConverter.AppendRowsConflictDetail")));
            }
        }
    }

    @Override
    protected void convertSink(ITwoDimensionalDataSink sink) throws ConversionException {
        convert2DMatrix((Matrix2DDataSink)sink);
    }
    
    /**
     * Convert a Matrix2DDataSink.
     */
    private void convert2DMatrix(Matrix2DDataSink sink) throws ConversionException {
        // Set the names for the imported items
        importNameKey = Matrix2DDataSink.cImportNameKey;
        
        QAggregationMatrix aMatrix = getAggregationMatrix();
        
        for (QCategory cat : matrix.getCategories()) {
            // Create quantized fields for all RowCategories.
            String dim = (String)cat.get(Matrix2DDataSink.cImportCategoryLocationKey);
            
            // The import location decides the path: "column" is the data item category and "row" a
            // row category. Any other value, null included, is tried as a rendezvous quantized
            // category and the result is ignored.
            if ("column".equals(dim)) {
                // Data Item Category
                if (convertDataItemCategory(cat)) {
                    // Remove import properties
                    cat.set(Matrix2DDataSink.cImportCategoryLocationKey, null);
                }
            } else if ("row".equals(dim)) {
                if (sink.getUseFirstColumnNames()) {
                    // Use the import name from the category
                    String fldName = cat.get(Matrix2DDataSink.cImportNameKey);
                    // A missing import name throws only if rendezvous also fails. The continue
                    // leaves the location and name properties on the category.
                    if (fldName == null) {
                        // Oops, missing import name!  But try to convert anyway - might be a quantized category.
                        if (!rendezvousQuantizedCategory(aMatrix, cat)) {
                            throw new ConversionException(Messages.getString("Matrix2DSinkConverter.MissingImportNameConversionError"));
                        }
                        continue;
                    } else {
                        IAggregationField field = getField(fldName);
                        // An unknown field name leaves the category unconverted with its import
                        // properties and reports no error.
                        if (field != null) {
                            QuantizedField quantizedField = new QuantizedField(field, getIdentityQuantizer());
                            cat.set(QInternalFullProjection.categoryAxisHint, "row");
                            cat.set(Properties.cQuantizedCategoryStateProperty, quantizedField);
                            for (QItem item : cat.getItems()) {
                                // Get the original import name from the item 
                                String importName = item.get(Matrix2DDataSink.cImportNameKey); 
                                // The generic import name is the fallback, and both keys are
                                // cleared once a name is found.
                                if (importName == null) {
                                    importName = item.get(ImportPropertyKeys.cImportNameKey);
                                }
                                if (importName != null) {
                                    // Clean up import properties
                                    item.set(Matrix2DDataSink.cImportNameKey, null);
                                    item.set(ImportPropertyKeys.cImportNameKey, null);
                                    
                                    // Calculate the quantized value
                                    if ("R".equals(importName)) {
                                        // "R" maps to "__NONE__", the same value used for flagged
                                        // empty rows, and skips the rename check.
                                        item.set(Properties.cQuantizedItemValueProperty, "__NONE__");
                                    } else {
                                        if (!importName.equals(item.getName())) {
                                            item.set(Properties.cNodeNameChanged, true);
                                        }
                                        // The value is typed by the quantizer's type for the
                                        // field, not by the field's own type as in
                                        // DataTableConverter.
                                        Object value = convertValue(importName, quantizedField.getQuantizer().getType(field));
                                        // Convert to the quantized value
                                        item.set(Properties.cQuantizedItemValueProperty, value);
                                    }
                                } else {
                                    // An item with no import name gets "__NONE__" only when
                                    // flagged empty. A null or false flag leaves it untouched.
                                    Boolean isEmpty = (Boolean)item.get(Matrix2DDataSink.cEmptyRowKey);
                                    if (isEmpty != null && isEmpty) {
                                        // Not available for non-required categories
                                        item.set(Properties.cQuantizedItemValueProperty, "__NONE__");
                                        item.set(Matrix2DDataSink.cEmptyRowKey, null);
                                    }
                                }
                            }
                            // Remove the import properties
                            cat.set(Matrix2DDataSink.cImportCategoryLocationKey, null);
                            // The category properties are cleared only after the field resolves,
                            // so an unknown field keeps them.
                            cat.set(Matrix2DDataSink.cImportNameKey, null);
                        }
                    }
                } else {
                    // This is an outline category.
                    convertAllRowsCategory(cat, true, sink.isAppendDataOnUpdate());
                }
            } else {
                // Is this a rendezvous category we can deal with?
                rendezvousQuantizedCategory(aMatrix, cat);
            }
        }
        
        // Check the import as add/or all
        aMatrix.getImportOptions().setUpdateBehavior(sink.isAppendDataOnUpdate()? 
        		UpdateBehavior.KEEP_ALL:UpdateBehavior.REMOVE_ITEMS);
    }

    /**
     * Checks to see if the imported data has groups in a row category.
     * 
     * @return true if the imported data has groups in a row category
     */
    @Override
    protected boolean checkForGroupsInAllRows() {
        // The cast requires a Matrix2DDataSink. With first-column names, groups are never
        // reported.
        if (((Matrix2DDataSink)dataLink.getSink()).getUseFirstColumnNames()) {
            // No groups if we use the first column as names.
            return false;
        }
        // Only the first "row" category is examined, and equals on the literal handles null and
        // values that are not strings.
        for (QCategory cat : matrix.getCategories()) {
            if ("row".equals(cat.get(Matrix2DDataSink.cImportCategoryLocationKey))) {
                return cat.getChildren().stream().anyMatch(QGroup.class::isInstance);
            }
        }
        return false;
    }

}
