// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAllRowsCategory;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.RowReader;
import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.engine.internal.ParentNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The aggregation side of one engine matrix. It keeps its state in the matrix's properties, and the
 * matrix keeps it under a property of its own, so each matrix has one.
 */
public class AggregationMatrix implements QInternalAggregationMatrix
{
    /**
     * Guards changes to a matrix's import: its source, categories, data items and options.
     */
    private static final XPermission<QMatrix, Object> CAN_MODIFY_AGGREGATION =
        new XPermission<>("aggregation-modify-matrix");

    /**
     * Whether every row of the source is included, one item per row.
     */
    public static final XAnonymousProperty<Boolean> AUTO_INCLUDE_ALL_ROWS_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-auto-include-all-rows", Boolean.class, true, true);

    private static final XAnonymousProperty<IAggregatedDataSource> DATA_SOURCE_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-data-source", IAggregatedDataSource.class, true, true);
    private static final XAnonymousProperty<ImportOptions> IMPORT_OPTIONS_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-import-options", ImportOptions.class, true, false);
    private static final XAnonymousProperty<Boolean> AUTO_UPDATE_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-auto-update", Boolean.class, true, true);
    private static final XAnonymousProperty<Boolean> NEW_CONFIGURATION_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-new-configuration", Boolean.class, false, false);
    private static final XAnonymousProperty<Integer> CONFIGURATION_DEPTH_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-configuration-depth", Integer.class, false, false);
    private static final XAnonymousProperty<XQualifierTerm> QUALIFIER_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-qualifier", XQualifierTerm.class, true, true);
    private static final XAnonymousProperty<Boolean> NEEDS_UPDATE_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-needs-update", Boolean.class, false, false);
    private static final XAnonymousProperty<Date> LAST_UPDATED_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-last-updated", Date.class, true, true);
    private static final XAnonymousProperty<String> ROOT_TABLE_NAME_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-root-table-name", String.class, true, true);
    private static final XAnonymousProperty<AggregationMatrix> AGGREGATION_MATRIX_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-matrix", AggregationMatrix.class, false, false);

    private final QMatrix matrix;
    private final IndirectNotifier notifier = new IndirectNotifier();
    private String lastWarning;

    /**
     * A category added to or taken out of the matrix changes what an update reads.
     */
    private final QMatrix.StructureListener structureListener = new QMatrix.StructureListener()
    {
        @Override
        public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
        {
            setNeedsUpdate(true);
        }

        @Override
        public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
        {
            setNeedsUpdate(true);
        }
    };

    private final ImportOptions.Listener optionsListener = (options, needsUpdate) -> {
        if (needsUpdate)
        {
            setNeedsUpdate(true);
        }
    };

    private AggregationMatrix(QMatrix matrix)
    {
        this.matrix = matrix;
        matrix.addListener(structureListener);
    }

    /**
     * @return the matrix's aggregation side, made on first use
     */
    public static AggregationMatrix of(QMatrix matrix)
    {
        synchronized (AGGREGATION_MATRIX_PROPERTY)
        {
            AggregationMatrix aggregationMatrix = matrix.get(AGGREGATION_MATRIX_PROPERTY);
            if (aggregationMatrix == null)
            {
                aggregationMatrix = new AggregationMatrix(matrix);
                matrix.set(AGGREGATION_MATRIX_PROPERTY, aggregationMatrix);
            }
            return aggregationMatrix;
        }
    }

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    private QAggregationMatrix.Listener[] getListeners()
    {
        return notifier.getListenerArray(QAggregationMatrix.Listener.class);
    }

    @Override
    public QMatrix getMatrix()
    {
        return matrix;
    }

    @Override
    public IAggregatedDataSource getDataSource()
    {
        return matrix.get(DATA_SOURCE_PROPERTY);
    }

    @Override
    public void setDataSource(IAggregatedDataSource dataSource)
    {
        setDataSource(dataSource, false);
    }

    @Override
    public void setDataSource(IAggregatedDataSource dataSource, boolean removeUnmapped)
    {
        IAggregatedDataSource oldSource = getDataSource();
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.willSetDataSource(this, dataSource);
        }
        matrix.set(DATA_SOURCE_PROPERTY, dataSource);
        // The same source is mapped again too: its fields may have changed since it was set.
        if (dataSource != null && oldSource != null)
        {
            remapFields(dataSource, removeUnmapped);
        }
        updateRowCategory();
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.didSetDataSource(this, oldSource, dataSource);
        }
        if (oldSource == null && dataSource != null && matrix.getModel() != null)
        {
            XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).notifyQueryAdded(this);
        }
        setNeedsUpdate(true);
    }

    /**
     * Points the categories and data items at the fields of the same name in the source. Those
     * whose field the source lacks are taken out of the matrix when removeUnmapped is set, and
     * otherwise kept as a category or item that is no longer imported.
     */
    private void remapFields(IAggregatedDataSource source, boolean removeUnmapped)
    {
        IAggregationTable table = source.getTable();
        for (QCategory category : matrix.getCategories())
        {
            QuantizedField quantized = category.get(Properties.cQuantizedCategoryStateProperty);
            if (quantized != null)
            {
                IAggregationField field = findField(table, quantized.getField());
                if (field != null)
                {
                    category.set(Properties.cQuantizedCategoryStateProperty,
                        new QuantizedField(field, quantized.getQuantizer()));
                }
                else if (removeUnmapped && matrix instanceof Matrix)
                {
                    ((Matrix)matrix).removeCategory(category);
                    continue;
                }
                else
                {
                    category.set(Properties.cQuantizedCategoryStateProperty, null);
                }
            }
            if (DataItemCategory.isDataItemCategory(category))
            {
                category.set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, source);
                for (QItem item : category.getItems())
                {
                    SummarizedField summarized = item.get(Properties.cDataItemStateProperty);
                    if (summarized != null)
                    {
                        IAggregationField field = findField(table, summarized.getField());
                        if (field != null)
                        {
                            item.set(Properties.cDataItemStateProperty,
                                new SummarizedField(field, summarized.getSummarizer()));
                        }
                        else if (removeUnmapped && matrix instanceof Matrix && item.getParent() instanceof ParentNode)
                        {
                            ((ParentNode)item.getParent()).removeImported(item);
                            ((Matrix)matrix).removeCellsIf(coordinate -> coordinate.contains(item));
                        }
                        else
                        {
                            item.set(Properties.cDataItemStateProperty, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the table's field of the same name and type (in the joined table of the field's join
     *         for a source that reads joins), its row field for a row field, or null
     */
    private static IAggregationField findField(IAggregationTable table, IAggregationField field)
    {
        if (field instanceof IAggregationRowField)
        {
            return table.getRowField();
        }
        IAggregationField found = table.getSource() instanceof RowReader
            ? ((RowReader)table.getSource()).findField(table, field) : table.getField(field.getName());
        return found != null && found.getType() == field.getType() ? found : null;
    }

    @Override
    public IAggregatedDataSource getSource()
    {
        return getDataSource();
    }

    /**
     * The matrix's own root table, when its SQL source has several (see
     * {@link #setRootTableName(String)}); otherwise the source's table.
     */
    @Override
    public IAggregationTable getRootTable()
    {
        IAggregatedDataSource source = getDataSource();
        String rootName = matrix.get(ROOT_TABLE_NAME_PROPERTY);
        if (source instanceof SQLAggregatedDataSource && rootName != null
            && ((SQLAggregatedDataSource)source).getTableNames().contains(rootName))
        {
            return ((SQLAggregatedDataSource)source).getRootTable(rootName);
        }
        return source == null ? null : source.getTable();
    }

    /**
     * Names which root table of an SQL source of several the matrix reads, as a matrix saved on
     * such a source reads back.
     */
    public void setRootTableName(String name)
    {
        matrix.set(ROOT_TABLE_NAME_PROPERTY, name);
    }

    /**
     * The manager of the model is told that the matrix no longer reads its source.
     */
    @Override
    public void unlink()
    {
        IAggregatedDataSource source = getDataSource();
        if (source != null)
        {
            setDataSource(null);
            setAutoUpdate(false);
            if (matrix.getModel() != null)
            {
                XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).notifyQueryUnlinked(this, source);
            }
        }
    }

    @Override
    public List<ValidationError> validateDataSource(IAggregatedDataSource dataSource)
    {
        List<ValidationError> errors = new ArrayList<>();
        IAggregationTable table = dataSource.getTable();
        for (QCategory category : matrix.getCategories())
        {
            QuantizedField quantized = category.get(Properties.cQuantizedCategoryStateProperty);
            if (quantized != null && findField(table, quantized.getField()) == null)
            {
                errors.add(new ValidationError(ValidationError.Type.CATEGORY_FIELD, "Category " + category.getName()
                    + ": " + dataSource.getLabel() + " has no field " + quantized.getField().getLabel()
                    + " of type " + quantized.getField().getType()));
            }
            for (QItem item : category.getItems())
            {
                SummarizedField summarized = item.get(Properties.cDataItemStateProperty);
                if (summarized != null && findField(table, summarized.getField()) == null)
                {
                    errors.add(new ValidationError(ValidationError.Type.DATA_ITEM_FIELD, "Data item " + item.getName()
                        + ": " + dataSource.getLabel() + " has no field " + summarized.getField().getLabel()
                        + " of type " + summarized.getField().getType()));
                }
            }
        }
        for (IAggregationField field : getFilterFields(getQualifier()))
        {
            if (findField(table, field) == null)
            {
                errors.add(new ValidationError(ValidationError.Type.FILTER_FIELD, "Filter: " + dataSource.getLabel()
                    + " has no field " + field.getLabel() + " of type " + field.getType()));
            }
        }
        return errors;
    }

    private static List<IAggregationField> getFilterFields(XQualifierTerm term)
    {
        List<IAggregationField> fields = new ArrayList<>();
        if (term instanceof XComparatorQualifierTerm)
        {
            fields.add(((XComparatorQualifierTerm)term).getField());
        }
        else if (term instanceof XGroupingTerm)
        {
            fields.addAll(getFilterFields(((XGroupingTerm)term).getGroupedTerm()));
        }
        else if (term instanceof XLogicalQualifierTerm)
        {
            for (XQualifierTerm child : ((XLogicalQualifierTerm)term).getTerms())
            {
                fields.addAll(getFilterFields(child));
            }
        }
        return fields;
    }

    /**
     * An option whose change shows only after an update marks the matrix as needing one.
     */
    @Override
    public ImportOptions getImportOptions()
    {
        synchronized (IMPORT_OPTIONS_PROPERTY)
        {
            ImportOptions options = matrix.get(IMPORT_OPTIONS_PROPERTY);
            if (options == null)
            {
                options = new ImportOptions();
                options.addListener(optionsListener);
                matrix.set(IMPORT_OPTIONS_PROPERTY, options);
            }
            return options;
        }
    }

    /**
     * Whether views leave the category out: the matrix's only data item category when it has one
     * item and the options hide it, except while the import is being configured, so that it can be
     * shown again there. Views then show the cells of its one item.
     */
    public boolean isHiddenInViews(QCategory category)
    {
        if (getConfigurationDepth() > 0 || category.getItemCount() != 1)
        {
            return false;
        }
        QDataItemCategory itemCategory = category.getInterface(QDataItemCategory.class);
        return itemCategory != null && itemCategory.isDataImportCategoryInMatrix(this)
            && getImportOptions().isHideItemCategory();
    }

    /**
     * A matrix turned to update on changes is updated when it needs an update.
     */
    @Override
    public void setAutoUpdate(boolean autoUpdate)
    {
        matrix.set(AUTO_UPDATE_PROPERTY, autoUpdate);
        if (autoUpdate && needsUpdate())
        {
            postAutoUpdate();
        }
    }

    @Override
    public boolean isAutoUpdate()
    {
        return Boolean.TRUE.equals(matrix.get(AUTO_UPDATE_PROPERTY));
    }

    @Override
    public void setAutoIncludeAllRows(boolean autoIncludeAllRows)
    {
        if (isIncludeAllRows() == autoIncludeAllRows)
        {
            return;
        }
        matrix.set(AUTO_INCLUDE_ALL_ROWS_PROPERTY, autoIncludeAllRows);
        updateRowCategory();
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.includeAllRowsChanged(this, autoIncludeAllRows);
        }
        setNeedsUpdate(true);
    }

    /**
     * A matrix that includes every row has a category of one item per row, mapped to the row field
     * of its source's table and laid out on the rows; one that does not has none.
     */
    private void updateRowCategory()
    {
        QInternalAllRowsCategory rowCategory = getRowCategory();
        if (isIncludeAllRows() && rowCategory == null && getDataSource() != null)
        {
            IAggregationRowField rowField;
            try
            {
                rowField = getDataSource().getTable().getRowField();
            }
            catch (RuntimeException e)
            {
                StaticLoggerFactory.getLogger(AggregationMatrix.class).warn("No row category for " + matrix.getName(), e);
                return;
            }
            Category category = new Category(rowField.getLabel());
            category.set(Properties.cQuantizedCategoryStateProperty,
                new QuantizedField(rowField, (IQuantizer)rowField.getDefaultQuantizer().create()));
            category.set(QInternalFullProjection.categoryAxisHint, "row");
            matrix.addCategory(category);
        }
        else if (!isIncludeAllRows() && rowCategory != null && matrix instanceof Matrix)
        {
            ((Matrix)matrix).removeCategory(rowCategory.getCategory());
        }
    }

    @Override
    public boolean isIncludeAllRows()
    {
        return Boolean.TRUE.equals(matrix.get(AUTO_INCLUDE_ALL_ROWS_PROPERTY));
    }

    @Override
    public boolean canIncludeAllRows()
    {
        return getDataSource() != null;
    }

    @Override
    public XQualifierTerm getQualifier()
    {
        return matrix.get(QUALIFIER_PROPERTY);
    }

    /**
     * The matrix keeps a copy of the filter, so later edits of the given term do not change it. The
     * old filter is unbound from the matrix and the new one bound to it.
     */
    @Override
    public void setQualifier(XQualifierTerm qualifier)
    {
        XQualifierTerm old = getQualifier();
        if (old == qualifier)
        {
            return;
        }
        qualifier = qualifier == null ? null : qualifier.clone();
        if (old != null)
        {
            old.deactivate(this);
        }
        matrix.set(QUALIFIER_PROPERTY, qualifier);
        if (qualifier != null)
        {
            qualifier.activate(matrix.getModel(), this);
        }
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.qualifierTermDidChange(this, old, qualifier);
        }
        setNeedsUpdate(true);
    }

    @Override
    public boolean hasValidConfiguration()
    {
        return getDataSource() != null && matrix.getCategories().stream()
            .map(category -> category.getInterface(QDataImportCategory.class))
            .anyMatch(category -> category != null && category.isDataImportCategoryInMatrix(this));
    }

    @Override
    public boolean needsUpdate()
    {
        return Boolean.TRUE.equals(matrix.get(NEEDS_UPDATE_PROPERTY));
    }

    /**
     * Marks the matrix as changed since its last update, or not.
     */
    public void setNeedsUpdate(boolean needsUpdate)
    {
        checkWarning();
        if (needsUpdate() != needsUpdate)
        {
            matrix.set(NEEDS_UPDATE_PROPERTY, needsUpdate ? Boolean.TRUE : null);
            for (QAggregationMatrix.Listener listener : getListeners())
            {
                listener.needsUpdateDidChange(this, needsUpdate);
            }
        }
        if (needsUpdate)
        {
            postAutoUpdate();
        }
    }

    /**
     * A matrix that updates on changes is updated once the change being made is complete, when it
     * still needs an update then and updates of its source are not held back. A failed update is
     * logged and leaves the matrix needing one.
     */
    private void postAutoUpdate()
    {
        TransactionManager.instance().postAfterChange(List.of(AUTO_UPDATE_PROPERTY, this), () -> {
            IAggregatedDataSource source = getDataSource();
            if (isAutoUpdate() && needsUpdate() && canUpdate() && (matrix.getModel() == null
                || !XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).isUpdateSuppressed(source)))
            {
                try
                {
                    update();
                }
                catch (RuntimeException e)
                {
                    StaticLoggerFactory.getLogger(AggregationMatrix.class).error("Cannot update " + matrix.getName(), e);
                }
            }
        });
    }

    @Override
    public boolean canUpdate()
    {
        return hasValidConfiguration() && cCanUpdate.checkPermission(matrix, null);
    }

    /**
     * Reads the source's rows into the matrix (see {@link MatrixUpdater}) and records the update.
     *
     * @throws com.sytalin.aggregation.core.api.AggregatorRuntimeException when the rows cannot be
     *         read; the matrix then still needs an update
     */
    @Override
    public void update()
    {
        if (getDataSource() != null)
        {
            MatrixUpdater.update(this);
        }
        matrix.set(LAST_UPDATED_PROPERTY, new Date());
        setNeedsUpdate(false);
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.matrixDidUpdate(this);
        }
    }

    @Override
    public Date getLastUpdated()
    {
        return matrix.get(LAST_UPDATED_PROPERTY);
    }

    @Override
    public boolean canModifyAggregation()
    {
        return CAN_MODIFY_AGGREGATION.checkPermission(matrix, null);
    }

    @Override
    public List<QQuantizedCategory> getQuantizedCategories()
    {
        return matrix.getCategories().stream()
            .map(category -> category.getInterface(QQuantizedCategory.class))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @Override
    public QInternalAllRowsCategory getRowCategory()
    {
        return matrix.getCategories().stream()
            .map(category -> category.getInterface(QInternalAllRowsCategory.class))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    /**
     * @return whether the category is the matrix's category of one item per row
     */
    public boolean isRowCategory(QDataImportCategory category)
    {
        QInternalAllRowsCategory row = getRowCategory();
        return category != null && row != null && row.getCategory() == category.getCategory();
    }

    /**
     * The new category's fields are read from the matrix's source.
     */
    @Override
    public QDataItemCategory createDataItemCategory(List<SummarizedField> fields)
    {
        QDataItemCategory itemCategory = QDataItemCategory.cFactory.create(fields);
        itemCategory.getCategory().set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, getSource());
        matrix.addCategory(itemCategory.getCategory());
        setNeedsUpdate(true);
        return itemCategory;
    }

    /**
     * @return the first data item category of the matrix, else the hidden one it keeps, else null
     */
    @Override
    public QDataItemCategory getDataItemCategory()
    {
        for (QCategory category : matrix.getCategories())
        {
            QDataItemCategory itemCategory = category.getInterface(QDataItemCategory.class);
            if (itemCategory != null)
            {
                return itemCategory;
            }
        }
        QCategory hidden = matrix.get(Properties.HIDDEN_ITEM_CATEGORY_PROPERTY);
        return hidden == null ? null : hidden.getInterface(QDataItemCategory.class);
    }

    @Override
    public QImportQueryConfiguration getConfigurationIn(QInternalFullProjection projection)
    {
        return ImportQueryConfiguration.of(this);
    }

    @Override
    public void setNewConfiguration(boolean newConfiguration)
    {
        matrix.set(NEW_CONFIGURATION_PROPERTY, newConfiguration);
    }

    @Override
    public boolean isNewConfiguration()
    {
        return Boolean.TRUE.equals(matrix.get(NEW_CONFIGURATION_PROPERTY));
    }

    @Override
    public void beginConfiguration()
    {
        synchronized (CONFIGURATION_DEPTH_PROPERTY)
        {
            matrix.set(CONFIGURATION_DEPTH_PROPERTY, getConfigurationDepth() + 1);
        }
    }

    /**
     * @throws IllegalStateException when no configuration was begun
     */
    @Override
    public void endConfiguration()
    {
        synchronized (CONFIGURATION_DEPTH_PROPERTY)
        {
            int depth = getConfigurationDepth();
            if (depth == 0)
            {
                throw new IllegalStateException("No configuration of " + matrix.getName() + " was begun");
            }
            matrix.set(CONFIGURATION_DEPTH_PROPERTY, depth == 1 ? null : depth - 1);
        }
    }

    private int getConfigurationDepth()
    {
        Integer depth = matrix.get(CONFIGURATION_DEPTH_PROPERTY);
        return depth == null ? 0 : depth;
    }

    @Override
    public void updateAutoUpdateStatus()
    {
        setAutoUpdate(hasValidConfiguration());
    }

    @Override
    public Optional<QImportHistoryCategory> getHistoryCategory()
    {
        return matrix.getCategories().stream()
            .map(category -> category.getInterface(QImportHistoryCategory.class))
            .filter(Objects::nonNull)
            .findFirst();
    }

    /**
     * A history category is added with the source it keeps the imports of; a matrix without a
     * source gets none.
     */
    @Override
    public void setUseHistoryCategory(boolean useHistory)
    {
        getImportOptions().setUseHistoryCategory(useHistory);
        Optional<QImportHistoryCategory> history = getHistoryCategory();
        if (useHistory && history.isEmpty() && getDataSource() != null)
        {
            Category category = new Category("Import History");
            category.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, getDataSource());
            matrix.addCategory(category);
        }
        else if (!useHistory && history.isPresent() && matrix instanceof Matrix)
        {
            ((Matrix)matrix).removeCategory(history.get().getCategory());
        }
        for (QAggregationMatrix.Listener listener : getListeners())
        {
            listener.useHistoryCategoryChanged(this, useHistory);
        }
        setNeedsUpdate(true);
    }

    @Override
    public Stream<QCategory> getNonImportCategories()
    {
        return matrix.getCategories().stream().filter(category -> {
            QDataImportCategory imported = category.getInterface(QDataImportCategory.class);
            return (imported == null || !imported.isDataImportCategoryInMatrix(this))
                && category.getInterface(QImportHistoryCategory.class) == null;
        });
    }

    @Override
    public WarningLevel getWarningLevel()
    {
        return getWarningMessage() == null ? WarningLevel.NONE : WarningLevel.WARNING;
    }

    /**
     * Tells the warning listeners when the warning is another than when they were last told.
     */
    private void checkWarning()
    {
        String warning = getWarningMessage();
        if (Objects.equals(warning, lastWarning))
        {
            return;
        }
        lastWarning = warning;
        for (IHasWarningLevel.Listener listener : notifier.getListenerArray(IHasWarningLevel.Listener.class))
        {
            listener.warningLevelChanged(this);
        }
    }

    @Override
    public String getWarningMessage()
    {
        if (getDataSource() == null)
        {
            return "The matrix has no data source.";
        }
        if (!hasValidConfiguration())
        {
            return "No category of the matrix imports from " + getDataSource().getLabel() + ".";
        }
        if (!getImportOptions().hasValidDataLocation())
        {
            return "An item of the data location is no longer in its category.";
        }
        return null;
    }

    /**
     * @return whether a cell at the location holds a value an update would overwrite: a cell
     *         whose coordinate has all the location's items
     */
    public boolean wouldClearUserDataIn(List<QItem> location)
    {
        if (!(matrix instanceof QInternalMatrix))
        {
            return false;
        }
        List<QCategory> categories = matrix.getCategories();
        List<QItem> coordinate = new ArrayList<>();
        return hasValueAt((QInternalMatrix)matrix, categories, location, coordinate);
    }

    private static boolean hasValueAt(QInternalMatrix matrix, List<QCategory> categories, List<QItem> location,
        List<QItem> coordinate)
    {
        int index = coordinate.size();
        if (index == categories.size())
        {
            return matrix.getCellValue(coordinate) != null;
        }
        QCategory category = categories.get(index);
        List<QItem> candidates = location.stream().filter(item -> item.getCategory() == category).findFirst()
            .map(List::of).orElse(category.getItems());
        for (QItem item : candidates)
        {
            coordinate.add(item);
            boolean found = hasValueAt(matrix, categories, location, coordinate);
            coordinate.remove(index);
            if (found)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "AggregationMatrix[" + matrix.getName() + "]";
    }
}
