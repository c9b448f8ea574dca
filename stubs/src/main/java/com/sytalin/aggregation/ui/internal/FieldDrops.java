// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.general.ui.iapi.dnd2.SubxDragSupport;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.ui.api.FieldList;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * Reads the fields a drag from a data source tree carries.
 */
final class FieldDrops
{
    /**
     * The flavor of a field list; flavors compare by their class, not their name.
     */
    static final DataFlavor FIELDS_FLAVOR = SubxDragSupport.createDataFlavor(FieldList.class, "Fields");

    private FieldDrops()
    {
    }

    /**
     * @return the fields dragged, or an empty list when the drag carries no fields
     */
    static List<IAggregationField> getFields(Transferable transferable)
    {
        if (transferable == null || !transferable.isDataFlavorSupported(FIELDS_FLAVOR))
        {
            return List.of();
        }
        try
        {
            Object data = transferable.getTransferData(FIELDS_FLAVOR);
            return data instanceof FieldList ? (FieldList)data : List.of();
        }
        catch (UnsupportedFlavorException | IOException e)
        {
            return List.of();
        }
    }
}
