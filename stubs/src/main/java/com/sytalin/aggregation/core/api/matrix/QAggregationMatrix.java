// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.ValidationError;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QMatrix;

import java.util.Date;
import java.util.List;

/**
 * The aggregation side of a matrix: the data source it imports from and how it imports.
 */
public interface QAggregationMatrix extends IHasSource, INotifier
{
    /**
     * Guards updating a matrix from its data source.
     */
    XPermission<QMatrix, Object> cCanUpdate = new XPermission<>("aggregation-update-matrix");

    /**
     * Told about changes of a matrix's import. Every event has an empty default.
     */
    interface Listener extends IListener
    {
        default void willSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource newSource)
        {
        }

        default void didSetDataSource(QAggregationMatrix matrix, IAggregatedDataSource oldSource,
            IAggregatedDataSource newSource)
        {
        }

        default void qualifierTermDidChange(QAggregationMatrix matrix, XQualifierTerm oldValue, XQualifierTerm newValue)
        {
        }

        default void needsUpdateDidChange(QAggregationMatrix matrix, boolean needsUpdate)
        {
        }

        default void includeAllRowsChanged(QAggregationMatrix matrix, boolean includeAllRows)
        {
        }

        default void useHistoryCategoryChanged(QAggregationMatrix matrix, boolean useHistory)
        {
        }

        default void matrixDidUpdate(QAggregationMatrix matrix)
        {
        }
    }

    /**
     * @return the matrix's aggregation side, or null for a null matrix or one that has none
     */
    static QAggregationMatrix getAggregationMatrix(QMatrix matrix)
    {
        return matrix == null ? null : matrix.getInterface(QAggregationMatrix.class);
    }

    /**
     * @return the engine matrix this is the aggregation side of
     */
    QMatrix getMatrix();

    /**
     * @return the source the matrix imports from, or null
     */
    IAggregatedDataSource getDataSource();

    void setDataSource(IAggregatedDataSource dataSource);

    /**
     * Moves the matrix to another source. Categories and data items are mapped to the fields of
     * the same name in the new source, also when it is the source the matrix has.
     *
     * @param removeUnmapped whether categories and data items whose field the new source lacks
     *        are taken out of the matrix; otherwise they stay, no longer imported
     */
    void setDataSource(IAggregatedDataSource dataSource, boolean removeUnmapped);

    /**
     * @return the source the matrix's categories and data items are read from, the same as
     *         {@link #getDataSource()}
     */
    @Override
    IAggregatedDataSource getSource();

    /**
     * @return the table of the source the matrix reads, or null without a source
     */
    IAggregationTable getRootTable();

    /**
     * Leaves the source: the matrix keeps its categories and data but imports no more.
     */
    void unlink();

    /**
     * @return what would not work if the matrix read the given source instead of its own
     */
    List<ValidationError> validateDataSource(IAggregatedDataSource dataSource);

    ImportOptions getImportOptions();

    /**
     * Turns updating on source changes on or off.
     */
    void setAutoUpdate(boolean autoUpdate);

    boolean isAutoUpdate();

    /**
     * Sets whether every row of the source is included, one item per row, rather than the rows a
     * filter picks.
     */
    void setAutoIncludeAllRows(boolean autoIncludeAllRows);

    boolean isIncludeAllRows();

    /**
     * @return whether every row can be included: the matrix has a source
     */
    boolean canIncludeAllRows();

    /**
     * @return the filter rows must pass, or null
     */
    XQualifierTerm getQualifier();

    void setQualifier(XQualifierTerm qualifier);

    /**
     * @return whether the matrix has a source and a category that imports from it
     */
    boolean hasValidConfiguration();

    /**
     * @return whether the import changed since the last update
     */
    boolean needsUpdate();

    /**
     * @return whether the matrix can be updated now: it is configured and the update is allowed
     */
    boolean canUpdate();

    /**
     * Reads the source again into the matrix.
     */
    void update();

    /**
     * @return when the matrix was last updated, or null if never
     */
    Date getLastUpdated();

    /**
     * @return whether the user may change the matrix's import
     */
    boolean canModifyAggregation();

    /**
     * @return the categories that take their items from fields
     */
    List<QQuantizedCategory> getQuantizedCategories();

    /**
     * @return the category with one item per row of the source, or null
     */
    QQuantizedCategory getRowCategory();

    /**
     * Adds a category to the matrix with one data item per field.
     *
     * @return the new category's data item side
     */
    QDataItemCategory createDataItemCategory(List<SummarizedField> fields);

    /**
     * @return the matrix's data item category, or null
     */
    QDataItemCategory getDataItemCategory();

    /**
     * @return the import of the matrix as a query that can make a matrix like it, with the
     *         layout of the projection
     */
    QImportQueryConfiguration getConfigurationIn(QInternalFullProjection projection);
}
