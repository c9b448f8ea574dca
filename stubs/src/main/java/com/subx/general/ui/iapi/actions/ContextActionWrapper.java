// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * The Swing action that shows an action provider bound to one action context. Updating it asks the
 * provider about that context (and, for a value provider, reads the value); performing it has the
 * provider perform there, with the current value in the event.
 */
public class ContextActionWrapper<T> extends AbstractInspectorAction<T>
{
    private final AbstractContextAction provider;

    private final IActionContext context;

    public ContextActionWrapper(AbstractContextAction provider, IActionContext context)
    {
        this.provider = provider;
        this.context = context;
        provider.addUpdateListener(this::updateOnEventThread);
    }

    public AbstractContextAction getProvider()
    {
        return provider;
    }

    public IActionContext getContext()
    {
        return context;
    }

    private void updateOnEventThread()
    {
        if (SwingUtilities.isEventDispatchThread())
            update();
        else
            SwingUtilities.invokeLater(this::update);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void updateAction()
    {
        provider.update(this, context);
        if (provider instanceof AbstractContextInspectorAction)
            setCurrentValue(((AbstractContextInspectorAction<T>)provider).getValue(context));
    }

    @Override
    protected void performAction(ActionEvent e)
    {
        provider.execute(this, context, new XActionEvent(e, getCurrentValue()));
    }
}
