// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import javax.swing.JButton;

/**
 * A push button for an inspector action; a click fires the action. The value is whatever the
 * action last set on it.
 */
public class Button<T> extends JButton implements IWidget<T>
{
    private AbstractInspectorAction<T> action;

    private T value;

    public Button(AbstractInspectorAction<T> action)
    {
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<T> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetButtons.takePropertiesFrom(this, newAction, () -> WidgetAdapter.fireAction(this));
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<T> getInspectorAction()
    {
        return action;
    }

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public void setValue(T value)
    {
        this.value = value;
    }
}
