// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.component;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.context.IActionContextParent;

import java.util.Set;

import javax.swing.JPanel;

/**
 * A panel that is an action context of its own, inside a parent context (a frame or a view).
 * Named operations go to the parent.
 */
public abstract class AbstractActionComponent extends JPanel implements IActionContext
{
    private IActionContextParent contextParent;

    public void setContextParent(IActionContextParent parent)
    {
        this.contextParent = parent;
    }

    public IActionContextParent getContextParent()
    {
        return contextParent;
    }

    /**
     * Every type the component can be asked for with {@link #getInterface}.
     */
    public abstract Set<Class<?>> getAllInterfaces();

    /**
     * Performs the operation through the parent when it runs operations, else at once.
     */
    @Override
    public <T> T perform(String name, IOperation<T> operation)
    {
        if (contextParent instanceof IOperationContext)
        {
            return ((IOperationContext)contextParent).perform(name, operation);
        }
        try
        {
            return operation.perform();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
