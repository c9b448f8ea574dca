// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.config.ConfigurationException;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

/**
 * An action provider: the work of an action, done against the action context it is asked from. The
 * Swing action that shows it (an XAction, see ContextActionWrapper) is set up once from the action's
 * settings and updated against its context; the provider says whether it is enabled there, and
 * performs it there, by default as a named operation of the context.
 */
public abstract class AbstractContextAction
{
    private final List<Runnable> updateListeners = new CopyOnWriteArrayList<>();

    /**
     * Sets up the Swing action from the action's settings (the config info of its
     * ActionConfiguration). Nothing to set up here.
     */
    public void setup(XAction action, Map<String, Object> settings) throws ConfigurationException
    {
    }

    public abstract void performAction(IActionContext context, XActionEvent event);

    protected boolean isEnabled(IActionContext context)
    {
        return true;
    }

    /**
     * Brings the Swing action up to date with the context. Here only its enabled state.
     */
    public void update(XAction action, IActionContext context)
    {
        action.setEnabled(isEnabled(context));
    }

    /**
     * Whether performing runs as a named (undoable) operation of the context.
     */
    public boolean runInTransaction()
    {
        return true;
    }

    /**
     * Whether performing runs on the calling thread rather than as an async task.
     */
    public boolean runSynchronously()
    {
        return false;
    }

    /**
     * Called with what performing threw. Unchecked throwables go on as they are, checked exceptions
     * wrapped.
     */
    protected void handleException(Throwable exception)
    {
        if (exception instanceof RuntimeException)
            throw (RuntimeException)exception;
        if (exception instanceof Error)
            throw (Error)exception;
        throw new IllegalStateException(exception.getMessage(), exception);
    }

    /**
     * Performs the action for the Swing action that shows it, as runInTransaction and
     * runSynchronously ask, and hands what it throws to handleException.
     */
    public void execute(XAction action, IActionContext context, XActionEvent event)
    {
        String name = (String)action.getValue(Action.NAME);
        VoidOperation work = () -> performAction(context, event);
        VoidOperation step = runInTransaction() && context != null ? () -> context.perform(name, work) : work;

        try {
            if (runSynchronously())
                step.run();
            else
                AsyncUtilities.run(null, name, VoidAsyncTask.create(step).handle(this::handleException));
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Asks every Swing action showing this provider to update itself, e.g. after something the
     * enabled state depends on has changed.
     */
    protected void fireUpdateStateChanged()
    {
        for (Runnable listener : updateListeners)
            listener.run();
    }

    public void addUpdateListener(Runnable listener)
    {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(Runnable listener)
    {
        updateListeners.remove(listener);
    }
}
