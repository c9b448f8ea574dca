// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.api.widgets.WidgetAdapter;

/**
 * Base of a widget made of several components: an updatable panel joined to an inspector action.
 * The subclass lays out the components and keeps the value.
 */
public abstract class PanelWidget<T> extends UpdatablePanel implements IWidget<T>
{
    private AbstractInspectorAction<T> action;

    protected PanelWidget(AbstractInspectorAction<T> action)
    {
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<T> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<T> getInspectorAction()
    {
        return action;
    }
}
