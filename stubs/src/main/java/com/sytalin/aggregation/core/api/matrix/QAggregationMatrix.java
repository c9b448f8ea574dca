// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.engine.api.QMatrix;

import java.util.List;

/**
 * The aggregation side of a matrix: the data source it imports from and how it imports.
 */
public interface QAggregationMatrix
{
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
     * @return the source the matrix's categories and data items are read from, the same as
     *         {@link #getDataSource()}
     */
    IAggregatedDataSource getSource();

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
     * Adds a category to the matrix with one data item per field.
     *
     * @return the new category's data item side
     */
    QDataItemCategory createDataItemCategory(List<SummarizedField> fields);

    /**
     * @return the matrix's data item category, or null
     */
    QDataItemCategory getDataItemCategory();
}
