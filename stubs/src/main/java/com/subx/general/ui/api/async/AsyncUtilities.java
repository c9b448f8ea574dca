// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.async;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.ui.iapi.progress.SynchronousHost;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Runs tasks and operations for a component. Here they run at once on the calling thread (see
 * SynchronousHost), with the owner showing the wait cursor meanwhile; the title is the task's
 * progress title, and an operation's name is the name it is performed under by its context.
 */
public final class AsyncUtilities
{
    private AsyncUtilities()
    {
    }

    public static <T> void run(Component owner, String title, IAsyncTask<T> task)
    {
        Cursor cursor = owner == null ? null : owner.getCursor();
        if (owner != null)
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            new SynchronousHost().run(title, task);
        }
        finally {
            if (owner != null)
                owner.setCursor(cursor);
        }
    }

    /**
     * Performs the operation as the named operation of the context.
     */
    public static void runOperation(Component owner, String name, IOperationContext context, IOperation<?> operation)
    {
        runOperation(owner, name, context, operation, false);
    }

    /**
     * Performs the operation as the named operation of the context. A cancelable operation may be
     * stopped by the user; run at once, there is no moment to do so here.
     */
    public static void runOperation(Component owner, String name, IOperationContext context, IOperation<?> operation,
                                    boolean cancelable)
    {
        IAsyncTask<Object> task = () -> context.perform(name, operation);
        run(owner, name, cancelable ? task.cancelable() : task);
    }

    /**
     * Runs the task with its work performed as the named operation of the context; success and
     * failure are handled by the task as usual.
     */
    public static <T> void runInOperation(Component owner, String name, IOperationContext context, IAsyncTask<T> task)
    {
        run(owner, name, new IAsyncTask<T>()
        {
            @Override
            public T run() throws Exception
            {
                return context.perform(name, task::run);
            }

            @Override
            public void success(T value)
            {
                task.success(value);
            }

            @Override
            public void exception(Exception e) throws Exception
            {
                task.exception(e);
            }

            @Override
            public boolean isCancelable()
            {
                return task.isCancelable();
            }

            @Override
            public void done()
            {
                task.done();
            }
        });
    }
}
