// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.view.spreadsheet;

import com.sytalin.core.api.grid.QItemDescriptor;

import java.util.stream.Stream;

/**
 * A selection of item descriptors in a projection.
 */
public interface QItemDescriptorSelection extends QInternalProjectionRange
{
    /**
     * The selected descriptors, in selection order.
     */
    Stream<QItemDescriptor> stream();

    /**
     * The descriptor the selection started at, or null when nothing is selected.
     */
    QItemDescriptor getTargetItemDescriptor();
}
