// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Updates matrices from their data sources.
 */
public final class UpdateUtilities
{
    private UpdateUtilities()
    {
    }

    /**
     * Updates each matrix that can be updated; a failure of one does not stop the others.
     *
     * @return an error per matrix that could not be updated, in the order given
     */
    public static List<UpdateError<?>> updateMatrices(Collection<? extends QAggregationMatrix> matrices)
    {
        List<UpdateError<?>> errors = new ArrayList<>();
        for (QAggregationMatrix matrix : matrices)
        {
            if (!matrix.canUpdate())
            {
                errors.add(new UpdateError<>(matrix, "The matrix " + matrix.getMatrix().getName()
                    + " cannot be updated: " + (matrix.getDataSource() == null ? "it has no data source."
                        : "no category imports from its data source, or updating is not allowed."), null));
                continue;
            }
            try
            {
                matrix.update();
            }
            catch (RuntimeException e)
            {
                errors.add(new UpdateError<>(matrix, "The matrix " + matrix.getMatrix().getName()
                    + " could not be updated: " + e.getMessage(), e));
            }
        }
        return errors;
    }
}
