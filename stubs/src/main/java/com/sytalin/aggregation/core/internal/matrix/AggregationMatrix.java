// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QDataImportCategory;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The aggregation side of one engine matrix. It keeps its state in the matrix's properties, and the
 * matrix keeps it under a property of its own, so each matrix has one.
 */
public class AggregationMatrix implements QInternalAggregationMatrix
{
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
    private static final XAnonymousProperty<AggregationMatrix> AGGREGATION_MATRIX_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-matrix", AggregationMatrix.class, false, false);

    private final QMatrix matrix;

    private AggregationMatrix(QMatrix matrix)
    {
        this.matrix = matrix;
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
        matrix.set(DATA_SOURCE_PROPERTY, dataSource);
    }

    @Override
    public IAggregatedDataSource getSource()
    {
        return getDataSource();
    }

    @Override
    public ImportOptions getImportOptions()
    {
        synchronized (IMPORT_OPTIONS_PROPERTY)
        {
            ImportOptions options = matrix.get(IMPORT_OPTIONS_PROPERTY);
            if (options == null)
            {
                options = new ImportOptions();
                matrix.set(IMPORT_OPTIONS_PROPERTY, options);
            }
            return options;
        }
    }

    @Override
    public void setAutoUpdate(boolean autoUpdate)
    {
        matrix.set(AUTO_UPDATE_PROPERTY, autoUpdate);
    }

    @Override
    public boolean isAutoUpdate()
    {
        return Boolean.TRUE.equals(matrix.get(AUTO_UPDATE_PROPERTY));
    }

    @Override
    public void setAutoIncludeAllRows(boolean autoIncludeAllRows)
    {
        matrix.set(AUTO_INCLUDE_ALL_ROWS_PROPERTY, autoIncludeAllRows);
    }

    @Override
    public boolean isIncludeAllRows()
    {
        return Boolean.TRUE.equals(matrix.get(AUTO_INCLUDE_ALL_ROWS_PROPERTY));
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
    public void setNewConfiguration(boolean newConfiguration)
    {
        matrix.set(NEW_CONFIGURATION_PROPERTY, newConfiguration);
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
        boolean canImport = getDataSource() != null && matrix.getCategories().stream()
            .map(category -> category.getInterface(QDataImportCategory.class))
            .anyMatch(category -> category != null && category.isDataImportCategoryInMatrix(this));
        setAutoUpdate(canImport);
    }

    @Override
    public Optional<QImportHistoryCategory> getHistoryCategory()
    {
        return matrix.getCategories().stream()
            .map(category -> category.getInterface(QImportHistoryCategory.class))
            .filter(Objects::nonNull)
            .findFirst();
    }

    @Override
    public String toString()
    {
        return "AggregationMatrix[" + matrix.getName() + "]";
    }
}
