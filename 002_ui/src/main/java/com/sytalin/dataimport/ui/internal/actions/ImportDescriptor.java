/*
 * Captures, when constructed, the quantized category and summarized field behind the item
 * descriptor selected in an action context, and answers whether that field may be removed or
 * modified. Without a descriptor selection, or with a category that is not quantized, the field
 * stays null and both checks return false.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.core.api.grid.QItemDescriptor;
import com.sytalin.core.iapi.view.spreadsheet.QItemDescriptorSelection;
import com.subx.general.ui.api.actions.context.IActionContext;

public class ImportDescriptor
{
    private QQuantizedCategory category;
    private SummarizedField descriptorField;

    public ImportDescriptor(IActionContext context)
    {
        QItemDescriptorSelection selection =
            context.getInterface(QItemDescriptorSelection.class);
        if (selection != null)
        {
            QItemDescriptor target = selection.getTargetItemDescriptor();
            category = target.getItem().getCategory().getInterface(QQuantizedCategory.class);
            if (category != null)
                descriptorField = category.getFieldForItemDescriptor(target.getDescriptor());
        }
    }

    public QQuantizedCategory getCategory()
    {
        return category;
    }

    public SummarizedField getDescriptorField()
    {
        return descriptorField;
    }

    public boolean canRemove()
    {
        return category != null
                && descriptorField != null
                && category.canRemoveItemDescriptorField(descriptorField);
    }

    public void removeField()
    {
        // removeField repeats the canRemove check, so calling it when removal is not allowed does
        // nothing.
        if (canRemove())
            category.removeItemDescriptorField(descriptorField);
    }

    public boolean canModify()
    {
        return category != null
                && descriptorField != null
                && category.canModifyItemDescriptorField(descriptorField);
    }
}
