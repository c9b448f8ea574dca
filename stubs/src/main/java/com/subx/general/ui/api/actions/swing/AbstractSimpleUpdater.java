// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import java.awt.event.ActionEvent;

/**
 * A read-only inspector action: each update shows what getValue() gives (a label's text, an error
 * message). Performing it changes nothing.
 */
public abstract class AbstractSimpleUpdater<T> extends AbstractInspectorAction<T>
{
    protected AbstractSimpleUpdater()
    {
    }

    protected AbstractSimpleUpdater(String name)
    {
        super(name);
    }

    protected abstract T getValue();

    @Override
    protected void updateAction()
    {
        setCurrentValue(getValue());
    }

    @Override
    protected void performAction(ActionEvent e)
    {
    }
}
