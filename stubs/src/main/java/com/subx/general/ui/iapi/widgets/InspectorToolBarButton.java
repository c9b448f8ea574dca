// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import javax.swing.JToggleButton;

/**
 * A tool bar button for a Boolean action. As a toggle it shows as pressed while the action's
 * value is true, and a click fires the action with the opposite value; otherwise it is a plain
 * push button that fires the action.
 */
public class InspectorToolBarButton extends JToggleButton implements IWidget<Boolean>
{
    private AbstractInspectorAction<Boolean> action;

    private final boolean toggle;

    public InspectorToolBarButton(AbstractInspectorAction<Boolean> action, boolean toggle)
    {
        this.toggle = toggle;
        setFocusable(false);
        setHideActionText(true);
        setRolloverEnabled(true);
        setInspectorAction(action);
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<Boolean> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetButtons.takePropertiesFrom(this, newAction, () -> {
            if (!toggle)
            {
                setSelected(false);
            }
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
        setSelected(toggle && Boolean.TRUE.equals(value));
    }
}
