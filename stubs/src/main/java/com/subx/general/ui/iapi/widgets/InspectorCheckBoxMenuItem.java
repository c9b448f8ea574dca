// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item for a Boolean action: ticked while the action's value is true; choosing
 * it fires the action. The action is updated each time the menu shows the item.
 */
public class InspectorCheckBoxMenuItem extends JCheckBoxMenuItem implements IWidget<Boolean>
{
    private AbstractInspectorAction<Boolean> action;

    public InspectorCheckBoxMenuItem(AbstractInspectorAction<Boolean> action)
    {
        setInspectorAction(action);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        if (action != null)
        {
            action.update();
        }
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
