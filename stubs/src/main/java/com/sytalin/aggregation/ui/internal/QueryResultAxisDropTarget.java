// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Takes fields dropped on an axis of a matrix being configured: each becomes a category.
 */
public final class QueryResultAxisDropTarget
{
    private QueryResultAxisDropTarget()
    {
    }

    /**
     * @return whether the drag carries fields, which any axis takes
     */
    public static boolean canAccept(Transferable transferable, AbstractCategoryTileContainer.Axis axis)
    {
        return axis != null && !FieldDrops.getFields(transferable).isEmpty();
    }

    /**
     * Adds a category per dropped field to the matrix, as one operation of the context: named by
     * the field, mapped to it with its default quantizer and laid out on the axis. Its items are
     * the field's values once the matrix is updated. Row numbers make no category.
     *
     * @return whether a category was added
     */
    public static boolean drop(Transferable transferable, QMatrix matrix, AbstractCategoryTileContainer.Axis axis,
        IOperationContext context)
    {
        List<IAggregationField> fields = FieldDrops.getFields(transferable).stream()
            .filter(field -> !(field instanceof IAggregationRowField))
            .collect(Collectors.toList());
        if (!canAccept(transferable, axis) || fields.isEmpty())
        {
            return false;
        }
        context.perform(fields.size() > 1 ? "Add Categories" : "Add Category", (VoidOperation)() -> {
            for (IAggregationField field : fields)
            {
                Category category = new Category(field.getLabel());
                category.set(Properties.cQuantizedCategoryStateProperty,
                    new QuantizedField(field, (IQuantizer)field.getDefaultQuantizer().create()));
                category.set(QInternalFullProjection.categoryAxisHint, axis.name().toLowerCase(Locale.ROOT));
                matrix.addCategory(category);
            }
        });
        return true;
    }
}
