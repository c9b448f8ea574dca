// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import javax.swing.JCheckBox;

/**
 * A check box for a Boolean action. It takes its label, tooltip and enabled state from the
 * action like any Swing button; ticking it fires the action through the widget adapter.
 */
public class CheckBox extends JCheckBox implements IWidget<Boolean>
{
    private AbstractInspectorAction<Boolean> action;

    public CheckBox(AbstractInspectorAction<Boolean> action)
    {
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<Boolean> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetButtons.takePropertiesFrom(this, newAction, () -> WidgetAdapter.fireAction(this));
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<Boolean> getInspectorAction()
    {
        return action;
    }

    @Override
    public Boolean getValue()
    {
        return isSelected();
    }

    @Override
    public void setValue(Boolean value)
    {
        setSelected(Boolean.TRUE.equals(value));
    }
}
