// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * An inspector action that is handed the widget that performed it, so that it reads the chosen
 * value from the widget itself. Built with a scope component, it updates that component after each
 * performance when the component is IUpdatable.
 */
public abstract class AbstractWidgetAction<T> extends AbstractInspectorAction<T>
{
    private final Component scope;

    protected AbstractWidgetAction()
    {
        this(null);
    }

    protected AbstractWidgetAction(Component scope)
    {
        this.scope = scope;
    }

    protected abstract void performAction(IWidget<T> widget);

    @Override
    @SuppressWarnings("unchecked")
    protected void performAction(ActionEvent e)
    {
        if (e != null && e.getSource() instanceof IWidget)
            performAction((IWidget<T>)e.getSource());
        if (scope instanceof IUpdatable)
            ((IUpdatable)scope).update();
    }
}
