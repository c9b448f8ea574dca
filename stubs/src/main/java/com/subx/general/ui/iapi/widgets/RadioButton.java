// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import javax.swing.JRadioButton;

/**
 * A radio button for a Boolean action: it is selected while the action's value is true. A click
 * always selects it and fires the action with true; the other buttons of the same choice follow
 * when their panel updates.
 */
public class RadioButton extends JRadioButton implements IWidget<Boolean>
{
    private AbstractInspectorAction<Boolean> action;

    public RadioButton(AbstractInspectorAction<Boolean> action)
    {
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<Boolean> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetButtons.takePropertiesFrom(this, newAction, () -> {
            setSelected(true);
            WidgetAdapter.fireAction(this);
        });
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
