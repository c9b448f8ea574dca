/*
 * Delegates to an ImportDescriptor built anew from the context on each call. isEnabled reflects
 * the current selection through canRemove, and removeField checks canRemove again before removing.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

/**
 * Removes the selected item descriptor's field from its quantized category.
 */
public class RemoveImportDescriptorAction extends AbstractContextAction
{
    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        new ImportDescriptor(context).removeField();
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        return new ImportDescriptor(context).canRemove();
    }
}
