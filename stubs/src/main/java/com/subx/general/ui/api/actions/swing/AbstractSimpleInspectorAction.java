// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import java.awt.event.ActionEvent;

/**
 * An inspector action that reads its value with getValue() and writes the value the widget chose
 * with setValue() when it is performed. getIsEnabled() decides whether the widget can be used.
 */
public abstract class AbstractSimpleInspectorAction<T> extends AbstractSimpleUpdater<T>
{
    protected AbstractSimpleInspectorAction()
    {
    }

    protected AbstractSimpleInspectorAction(String name)
    {
        super(name);
    }

    protected abstract void setValue(T value);

    protected boolean getIsEnabled()
    {
        return true;
    }

    @Override
    protected void updateAction()
    {
        super.updateAction();
        setEnabled(getIsEnabled());
    }

    @Override
    protected void performAction(ActionEvent e)
    {
        setValue(getCurrentValue());
    }
}
