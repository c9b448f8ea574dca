// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.IUpdatable;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item for an action. It follows the action's name, tooltip, icon and enabled state, and
 * an action that can update itself is updated each time the menu shows the item, so it is
 * enabled for the current context.
 */
public class InspectorMenuItem extends JMenuItem
{
    public InspectorMenuItem(Action action)
    {
        super(action);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        if (getAction() instanceof IUpdatable)
        {
            ((IUpdatable) getAction()).update();
        }
    }
}
