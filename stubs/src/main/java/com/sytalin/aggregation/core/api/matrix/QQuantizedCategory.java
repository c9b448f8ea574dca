// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.engine.api.QGroup;

import java.util.List;

/**
 * A category with one item per value of a field. Its items can carry descriptors, each a field
 * summarized over the item's rows.
 */
public interface QQuantizedCategory extends QDataImportCategory
{
    /**
     * @return whether users may not add, remove or group the category's nodes
     */
    boolean isReadOnly();

    boolean canSetReadOnly();

    void setReadOnly(boolean readOnly);

    /**
     * @return the field whose values make the items, or null
     */
    QuantizedField getQuantizedField();

    /**
     * @return the fields the items are grouped by, outermost first; empty when not grouped
     */
    List<QuantizedField> getGroupings();

    /**
     * @return the field whose values make the group's level, or null for a group the user made
     */
    QuantizedField getFieldForGroup(QGroup group);

    boolean canRemoveGroupingLevelFor(QGroup group);

    /**
     * Stops grouping the items by the field of the group's level.
     */
    void removeGroupingLevelFor(QGroup group);

    /**
     * @return the field shown in the descriptor of that name, or null
     */
    SummarizedField getFieldForItemDescriptor(String descriptor);

    /**
     * Adds a descriptor, named by the field's label, that shows the field for each item.
     */
    void addItemDescriptorField(SummarizedField field);

    boolean canModifyItemDescriptorField(SummarizedField field);

    /**
     * Summarizes the descriptor's field another way; the descriptor takes the new label.
     */
    void setItemDescriptorField(SummarizedField field, ISummarizer summarizer);

    boolean canRemoveItemDescriptorField(SummarizedField field);

    void removeItemDescriptorField(SummarizedField field);
}
