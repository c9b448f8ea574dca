// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QMatrix;

import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * Takes fields dropped on the cells of a matrix being configured: they become data items.
 */
public final class QueryResultSpreadsheetDropTarget
{
    private QueryResultSpreadsheetDropTarget()
    {
    }

    /**
     * @return whether the drag carries fields other than row numbers, all of the matrix's source
     */
    public static boolean canAccept(Transferable transferable, QMatrix matrix)
    {
        List<IAggregationField> fields = FieldDrops.getFields(transferable);
        QAggregationMatrix aggregationMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
        if (fields.isEmpty() || aggregationMatrix == null || aggregationMatrix.getDataSource() == null)
        {
            return false;
        }
        return fields.stream().noneMatch(IAggregationRowField.class::isInstance)
            && fields.stream().allMatch(field -> field.getSource() == aggregationMatrix.getDataSource());
    }
}
