/*
 * Checks and converts a matrix imported through a data-table sink into the aggregation form that
 * the inherited converter fields (matrix, dataSource, importNameKey) describe. The check pass
 * walks the matrix categories and compares each primary-key category's key column names with the
 * primary-key fields of the inherited data source's table, adding warnings or errors to the
 * feedback list. The convert pass handles each category according to its kind: data-item
 * categories, primary-key categories and marked row categories. It then may hide a one-column item
 * category and sets the import update behaviour from the sink's synchronize flag. Primary-key
 * categories become quantized categories whose items carry converted key values.
 */
package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.sql.PrimaryKeySQLLabelQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.SQLMultiplePrimaryKeyField;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.problems.Problem.Level;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.dataimport.core.internal.DatabaseDataSource;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableDataSink;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableKeys;
import com.sytalin.datalink.core.iapi.sink.datatable.ImportColumn;
import com.sytalin.datalink.core.iapi.sink.datatable.QImportColumn;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A converter for a DataLink of type DataTableDataSink.
 */
public class DataTableConverter extends DataLinkConverter {


    /**
     * Create a DataTableConverter
     * 
     * @param matrix the QMatrix to convert
     * @param link the QDataLink which acts as the import link
     * @param document the QModelDocument in which the matrix resides
     */
    protected DataTableConverter(QMatrix matrix, QDataLink link, QModelDocument document) {
        super(matrix, link, document);
    }

    /**
     * Adds at most one problem per primary-key category: a warning for a non-database source, a
     * warning when the table does not expose exactly one key field, or a mismatch problem when the
     * key columns do not line up.
     */
    @Override
    protected void checkDataSink(List<ConversionProblem> feedback, ITwoDimensionalDataSource source, ITwoDimensionalDataSink dataSink) {
        for (QCategory cat : matrix.getCategories()) {
            
            QPrimaryKeyCategory pkCat = cat.getInterface(QPrimaryKeyCategory.class);
            if (pkCat != null && pkCat.isPrimaryKeyIn(matrix)) {
                if (!(source instanceof DatabaseDataSource)) {
                    feedback.add(new ConversionProblem(Level.WARNING, Messages.getString("DataTableConverter.NoPrimaryKeysColumnstore")));
                } else {
                    // Key fields come from the inherited dataSource, not from the source
                    // parameter. A composite key is expected to show up as one
                    // SQLMultiplePrimaryKeyField, so any count other than one is reported.
                    List<IAggregationField> pkFields = dataSource.getTable().getAvailableFields().stream().filter(IAggregationField::isPrimaryKey).collect(Collectors.toList());
                    List<String> pkColumnNames = pkCat.getPrimaryKeyColumnNames();
                    Level level;
                    if (pkFields.size() != 1) {
                        level = Level.WARNING;
                        feedback.add(new ConversionProblem(level, Messages.getString("DataTableConverter.NoPrimaryKeyMsg"), Messages.getString("DataTableConverter.NoPrimaryKeyDetail")));
                    } else {
                        boolean foundAll = true;
                        // With several category key columns, a mismatch is an ERROR and needs a
                        // composite field containing all of them. For example, category columns
                        // [a, b] against composite columns [a, b, c] pass. With a single column
                        // the names must match exactly, and a mismatch is only a warning.
                        if (pkColumnNames.size() > 1) {
                            level = Level.ERROR;
                            foundAll = pkFields.get(0) instanceof SQLMultiplePrimaryKeyField && ((SQLMultiplePrimaryKeyField)pkFields.get(0)).getColumnNames().containsAll(pkColumnNames);
                        } else {
                            level = Level.WARNING;
                            foundAll = pkFields.get(0).getName().equals(pkColumnNames.get(0));
                        }
                        if (!foundAll) {
                            feedback.add(new ConversionProblem(level, Messages.getString("DataTableConverter.PrimaryKeyMismatchWarn")));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void convertSink(ITwoDimensionalDataSink sink) throws ConversionException {
        // The cast throws ClassCastException if this converter is given any other sink type.
        convertDataTable((DataTableDataSink)sink);
    }

    /**
     * Converts a DataLink whose source is a DataTableDataSink.
     * 
     * @param sink the DataTableDataSink to convert
     */
    private void convertDataTable(DataTableDataSink sink) throws ConversionException {
        // Set the names for the imported items
        importNameKey = ImportPropertyKeys.cImportNameKey;

        boolean useDataCategory = sink.isUseDataItemCategory();
        boolean isSynchronizeKeys = sink.isSynchronizeKeys();
        
        // Stays null unless convertDataItemCategory reports success. The hidden-item-category step
        // below relies on this.
        QCategory dataItemCat = null;
        // Convert the categories imported from primary keys (or not)
        for (QCategory cat : matrix.getCategories()) {
            QPrimaryKeyCategory pkCat = cat.getInterface(QPrimaryKeyCategory.class);
            
            // Each category goes through only the first branch that matches, so a data-item
            // category is never treated as a primary-key or row category.
            if (cat.isDataItemCategory()) {
                // Take care of the name field for a single column data category
                if (convertDataItemCategory(cat)) {
                    dataItemCat = cat;
                }
            } else if (pkCat != null && pkCat.isPrimaryKeyIn(matrix)) {
                // Primary Key category
                convertPrimaryKey(pkCat);
            } else if (cat.get(DataTableKeys.cRowCategoryKey) == Boolean.TRUE) {
                // Outline category
                convertAllRowsCategory(cat, false, false);
                // Clearing the row marker means checkForGroupsInAllRows no longer finds this
                // category once it has been converted.
                cat.set(DataTableKeys.cRowCategoryKey, null);
            }
        }
        
        // Set whether we hide the item category or not.
        QAggregationMatrix aMatrix = getAggregationMatrix();
        // The item category is hidden only when the sink does not use a data category, no
        // data-item category was converted, and exactly one included DataItem column exists. For
        // example, two included DataItem columns leave nothing hidden.
        if (!useDataCategory && dataItemCat == null) {
            List<ImportColumn> columns = sink.getColumns();
            
            List<ImportColumn> includedColumns = columns.stream().filter(c->c.isIncluded() && c.getType()==QImportColumn.Type.DataItem).collect(Collectors.toList());
            if (includedColumns.size() == 1) {
                IAggregationField fld = getField(includedColumns.get(0).getColumnName());
                if (fld != null) {
                    // Wraps the field with a new summarizer made from its default summarizer
                    // factory, giving a one-field item category that is stored as the matrix's
                    // hidden item category.
                    SummarizedField sfld = new SummarizedField(fld, (ISummarizer)fld.getDefaultSummarizer().create());
                    QDataItemCategory itemCategory = QDataItemCategory.cFactory.create(Arrays.asList(sfld));
                    matrix.set(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY, itemCategory.getCategory());
                    aMatrix.getImportOptions().setHideItemCategory(true);
                }
            }
        }           
        
        // Set whether this is an add/all import or not.
        aMatrix.getImportOptions().setUpdateBehavior(isSynchronizeKeys ? UpdateBehavior.REMOVE_ITEMS:UpdateBehavior.KEEP_ALL);            
    }

    /**
     * Convert a Primary Key category from import time into proper quantized node form
     * 
     * @param pkCat the primary key category to convert
     * @throws ConversionException if the conversion fails
     */
    private void convertPrimaryKey(QPrimaryKeyCategory pkCat) throws ConversionException {
        // Only an SQL aggregated source can supply a composite key field, so multi-column keys are
        // rejected for any other source.
        boolean usingSQLDataSource = dataSource instanceof SQLAggregatedDataSource;
        
        List<String> columns = pkCat.getPrimaryKeyColumnNames();
        QCategory cat = pkCat.getCategory();
        
        // get the field for the quantizer
        IQuantizer identityQuantizer = getIdentityQuantizer();
        IAggregationField field;
        // A single key column maps straight to the table field of that name. If the field is
        // absent, the conversion stops.
        if (columns.size() == 1) {
            field = dataSource.getTable().getField(columns.get(0));
            if (field == null) {
                throw new ConversionException(Messages.getString("DataTableConverter.MissingKeyColumnConversionError"));
            }
        } else {
            if (!usingSQLDataSource) {
                throw new ConversionException(Messages.getString("DataTableConverter.MultipleKeyConversionError"));
            }
            SQLAggregatedDataSource sqlDataSource = (SQLAggregatedDataSource)dataSource;
            // Takes any composite-key field the table offers. With none, conversion fails.
            SQLMultiplePrimaryKeyField pkField = sqlDataSource.getTable().getAvailableFields().stream().filter(f->f instanceof SQLMultiplePrimaryKeyField).map(SQLMultiplePrimaryKeyField.class::cast).findAny().orElse(null);
            if (pkField == null) {
                throw new ConversionException(Messages.getString("DataTableConverter.NoMultipleKeyConversionError"));
            }
            // Validate the fields
            List<String> pkColumns = pkField.getColumnNames().stream().filter(columns::contains).collect(Collectors.toList());
            // Keeps the composite columns that the category also names and requires the counts to
            // agree. For example, category [a, b] with field [a, b, c] gives [a, b], which is 2 =
            // 2 and passes. Category [a, d] gives [a], which is 1 ≠ 2 and throws.
            if (pkColumns.size() != columns.size()) {
                throw new ConversionException(Messages.getString("DataTableConverter.PrimaryKeyMismatchConversionError"));
            }
            field = pkField;
        }
        // A label column swaps in a label quantizer only for SQL sources and only when the table
        // has that field. Otherwise the identity quantizer is kept.
        if (pkCat.getPrimaryLabelColumnName() != null && usingSQLDataSource) {
            IAggregationField labelField = dataSource.getTable().getField(pkCat.getPrimaryLabelColumnName());
            if (labelField != null) {
                identityQuantizer = new PrimaryKeySQLLabelQuantizer(labelField);
            }
        }
        QuantizedField quantizedField = new QuantizedField(field, identityQuantizer);
        cat.set(QInternalFullProjection.categoryAxisHint, "row");
        cat.set(Properties.cQuantizedCategoryStateProperty, quantizedField);
        // Marks the node as renamed when the category name differs from the field label.
        if (!field.getLabel().equals(cat.getName())) {
            cat.set(Properties.cNodeNameChanged, true);
        }
        
        // Now convert all the items
        boolean removeKey = usingSQLDataSource && field.isPrimaryKey();
        // Items without a stored key are left unchanged. Each key string is converted to the
        // field's type. The raw key property is cleared only when the source is SQL and the field
        // is a primary key.
        for (QItem item : cat.getItems()) {
            String key = (String)item.get(DataTableKeys.cPrimaryKeyProperty);
            if (key != null) {
                Object value = convertValue(key, field.getType());
                item.set(Properties.cQuantizedItemValueProperty, value);
                if (removeKey) {
                    item.set(DataTableKeys.cPrimaryKeyProperty, null);
                }
            }
        }
    }

    /**
     * Only the first category still carrying the row marker decides the result: true if any of its
     * direct children is a group. With no marked category, the result is false.
     */
    @Override
    protected boolean checkForGroupsInAllRows() {
        for (QCategory cat : matrix.getCategories()) {
            if (cat.get(DataTableKeys.cRowCategoryKey) == Boolean.TRUE) {
                return cat.getChildren().stream().anyMatch(QGroup.class::isInstance);
            }
        }
        return false;
    }


}
