// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.dnd2.IDropTarget;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.internal.spreadsheet.StandAloneSpreadsheetComponent;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Takes fields dropped on the row or column header of a matrix being configured: over a node of
 * a category mapped to a field they become descriptors of its items.
 */
public class QueryResultHeaderDropTarget implements IDropTarget
{
    /**
     * @return whether the drag carries fields other than row numbers and the node is of a
     *         category mapped to a field
     */
    public static boolean canAccept(Transferable transferable, QNode node)
    {
        List<IAggregationField> fields = FieldDrops.getFields(transferable);
        if (node == null || fields.isEmpty() || fields.stream().anyMatch(IAggregationRowField.class::isInstance))
        {
            return false;
        }
        QQuantizedCategory category = node.getCategory().getInterface(QQuantizedCategory.class);
        return category != null && category.getQuantizedField() != null;
    }

    @Override
    public DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action)
    {
        return FieldDrops.getFields(transferable).isEmpty() ? DropAction.NONE : DropAction.COPY;
    }

    @Override
    public void dragExit(Component component)
    {
    }

    /**
     * Makes each dropped field a descriptor of the items of the category under the drop,
     * summarized with the field's default summarizer, as one operation of the spreadsheet; the
     * descriptors' values come with the matrix's next update.
     */
    @Override
    public boolean drop(Transferable transferable, Component component, Point location, DropAction action)
    {
        StandAloneSpreadsheetComponent spreadsheet = (StandAloneSpreadsheetComponent)SwingUtilities
            .getAncestorOfClass(StandAloneSpreadsheetComponent.class, component);
        QNode node = spreadsheet == null ? null : spreadsheet.getMatrixGrid().getHeaderItemsAt(component, location)
            .stream().filter(item -> canAccept(transferable, item)).findFirst().orElse(null);
        if (node == null)
        {
            return false;
        }
        QQuantizedCategory category = node.getCategory().getInterface(QQuantizedCategory.class);
        List<IAggregationField> fields = FieldDrops.getFields(transferable);
        spreadsheet.perform(fields.size() > 1 ? "Add Item Descriptors" : "Add Item Descriptor", (VoidOperation)() -> {
            for (IAggregationField field : fields)
            {
                category.addItemDescriptorField(new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create()));
            }
        });
        return true;
    }
}
