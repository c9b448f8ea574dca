// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.iapi.general.IHasWarningLevel;
import com.sytalin.engine.api.QCategory;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * The aggregation side of a matrix, with the calls that set it up.
 */
public interface QInternalAggregationMatrix extends QAggregationMatrix, IHasWarningLevel
{
    /**
     * Marks the configuration as new: made for a new source rather than edited.
     */
    void setNewConfiguration(boolean newConfiguration);

    /**
     * @return whether the configuration was made for a new source and not edited since
     */
    boolean isNewConfiguration();

    /**
     * Starts a change of the configuration; calls nest and each needs its
     * {@link #endConfiguration()}.
     */
    void beginConfiguration();

    void endConfiguration();

    /**
     * Turns auto-update on when the matrix can import, that is when it has a source and a
     * category that imports from it, and off otherwise.
     */
    void updateAutoUpdateStatus();

    /**
     * @return the matrix's history category, if it has one
     */
    Optional<QImportHistoryCategory> getHistoryCategory();

    /**
     * Adds a history category that keeps one item per import, or removes it.
     */
    void setUseHistoryCategory(boolean useHistory);

    @Override
    QInternalAllRowsCategory getRowCategory();

    /**
     * @return the categories of the matrix that no field fills: the imported data goes to one of
     *         their items
     */
    Stream<QCategory> getNonImportCategories();

    /**
     * @return what keeps the matrix from importing, or null when nothing does
     */
    @Override
    String getWarningMessage();
}
