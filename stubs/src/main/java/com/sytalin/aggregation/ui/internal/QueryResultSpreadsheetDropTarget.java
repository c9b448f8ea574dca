// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.engine.api.QMatrix;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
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

    /**
     * Makes a data item of each dropped field that has a default summarizer, summarized with it, as
     * one operation of the context: in the matrix's data item category, or in a new one when it has
     * none.
     *
     * @return whether data items were made
     */
    public static boolean drop(Transferable transferable, QMatrix matrix, IOperationContext context)
    {
        if (!canAccept(transferable, matrix))
        {
            return false;
        }
        List<SummarizedField> fields = new ArrayList<>();
        for (IAggregationField field : FieldDrops.getFields(transferable))
        {
            if (field.getDefaultSummarizer() != null)
            {
                fields.add(new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create()));
            }
        }
        if (fields.isEmpty())
        {
            return false;
        }
        QAggregationMatrix aggregationMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
        context.perform(fields.size() > 1 ? "Add Data Items" : "Add Data Item", (VoidOperation)() -> {
            QDataItemCategory itemCategory = aggregationMatrix.getDataItemCategory();
            if (itemCategory == null)
            {
                aggregationMatrix.createDataItemCategory(fields);
            }
            else
            {
                itemCategory.addDataItems(itemCategory.getCategory().getChildCount(), fields);
            }
        });
        return true;
    }
}
