/*
 * Presents the read-only flag of the QQuantizedCategory in the action context as a boolean
 * inspector value. The action is enabled only when such a category exists and allows setting
 * read-only. The value reads false when no category is present, and a write is applied only when a
 * category is found.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Optional;

/**
 * The action to control the Read-only setting of a {@link QQuantizedCategory}.
 */
public class QuantizedCategoryReadOnlyAction extends AbstractContextInspectorAction<Boolean>
{
    private Optional<QQuantizedCategory> getCategory(IActionContext context)
    {
        return Optional.ofNullable(context.getInterface(QQuantizedCategory.class));
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        return getCategory(context)
            .filter(QQuantizedCategory::canSetReadOnly)
            .isPresent();
    }

    @Override
    public Boolean getValue(IActionContext context)
    {
        return getCategory(context)
            .map(QQuantizedCategory::isReadOnly)
            .orElse(false);
    }

    @Override
    public void setValue(IActionContext context, Boolean value)
    {
        getCategory(context)
            .ifPresent(cat -> cat.setReadOnly(value));
    }
}
