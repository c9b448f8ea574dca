// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

import com.subx.general.ui.api.actions.context.IActionContext;

/**
 * An action provider for a value (e.g. a check box menu item's state) read from and written to
 * the action context. Performing it writes the value carried by the event.
 */
public abstract class AbstractContextInspectorAction<T> extends AbstractContextAction
{
    public abstract T getValue(IActionContext context);

    public abstract void setValue(IActionContext context, T value);

    @Override
    @SuppressWarnings("unchecked")
    public void performAction(IActionContext context, XActionEvent event)
    {
        setValue(context, (T)event.getValue());
    }
}
