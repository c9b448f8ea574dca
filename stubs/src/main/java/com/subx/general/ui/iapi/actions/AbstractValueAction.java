// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.swing.AbstractSimpleInspectorAction;

/**
 * The base of the value actions that widgets edit: subclasses read the value with getValue() and
 * write the chosen one with setValue().
 */
public abstract class AbstractValueAction<T> extends AbstractSimpleInspectorAction<T>
{
    protected AbstractValueAction()
    {
    }

    protected AbstractValueAction(String name)
    {
        super(name);
    }
}
