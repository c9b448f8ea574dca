// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.QuantizedField;

import java.util.List;

/**
 * A category with one item per value of a field.
 */
public interface QQuantizedCategory extends QDataImportCategory
{
    /**
     * @return whether users may not add, remove or group the category's nodes
     */
    boolean isReadOnly();

    /**
     * @return the field whose values make the items, or null
     */
    QuantizedField getQuantizedField();

    /**
     * @return the fields the items are grouped by, outermost first; empty when not grouped
     */
    List<QuantizedField> getGroupings();
}
