// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * A plain action: perform() does the work, getIsEnabled() decides whether it can be done.
 */
public abstract class AbstractSimpleAction extends AbstractSubxAction
{
    protected AbstractSimpleAction()
    {
    }

    protected AbstractSimpleAction(String name)
    {
        super(name);
    }

    protected AbstractSimpleAction(String name, Icon icon)
    {
        super(name, icon);
    }

    protected abstract void perform();

    protected boolean getIsEnabled()
    {
        return true;
    }

    @Override
    protected void updateAction()
    {
        setEnabled(getIsEnabled());
    }

    @Override
    protected void performAction(ActionEvent e)
    {
        perform();
    }
}
