// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi.matrix;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;

import java.util.Optional;

/**
 * The aggregation side of a matrix, with the calls that set it up.
 */
public interface QInternalAggregationMatrix extends QAggregationMatrix
{
    /**
     * Marks the configuration as new: made for a new source rather than edited.
     */
    void setNewConfiguration(boolean newConfiguration);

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
}
