// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.dnd2.IDropTarget;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QNode;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.List;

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
     * The header of the stand-in grid does not tell which node lies under a point, so the drop is
     * not taken; the configuration panel makes descriptors from fields dropped on its tiles.
     */
    @Override
    public boolean drop(Transferable transferable, Component component, Point location, DropAction action)
    {
        return false;
    }
}
