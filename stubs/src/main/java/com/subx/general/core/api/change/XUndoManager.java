// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.change;

import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The undo history of a document: each operation performed through it is one transaction, kept
 * as one step that can be undone and redone. An operation performed while a transaction is
 * already open becomes part of that one.
 */
public class XUndoManager extends AbstractNotifier implements IOperationContext
{
    public interface Listener extends IListener
    {
        void undoManagerDidUndo(XUndoManager sender, ITransaction transaction);

        void undoManagerDidRedo(XUndoManager sender, ITransaction transaction);
    }

    private final Deque<ITransaction> undoSteps = new ArrayDeque<>();
    private final Deque<ITransaction> redoSteps = new ArrayDeque<>();
    private final AtomicInteger running = new AtomicInteger();

    @Override
    public <T> T perform(String name, IOperation<T> operation)
    {
        TransactionManager manager = TransactionManager.instance();
        boolean outermost = !manager.isInTransaction();
        ITransaction transaction = manager.begin(name);
        running.incrementAndGet();
        try
        {
            T result = operation.perform();
            manager.commit(transaction);
            if (outermost)
            {
                synchronized (this)
                {
                    undoSteps.push(transaction);
                    redoSteps.clear();
                }
            }
            return result;
        }
        catch (Exception e)
        {
            manager.rollback(transaction, e);
            throw ExceptionUtilities.asRuntime(e);
        }
        finally
        {
            running.decrementAndGet();
        }
    }

    /**
     * True while an operation performed through this manager is running.
     */
    public boolean isUndoStarted()
    {
        return running.get() > 0;
    }

    /**
     * Takes back the newest step, if there is one.
     */
    public void undo()
    {
        ITransaction step;
        synchronized (this)
        {
            step = undoSteps.poll();
        }
        if (step != null)
        {
            TransactionManager.instance().undo(step);
            synchronized (this)
            {
                redoSteps.push(step);
            }
            for (Listener listener : getListenerArray(Listener.class))
            {
                listener.undoManagerDidUndo(this, step);
            }
        }
    }

    /**
     * Makes the newest undone step again, if there is one.
     */
    public void redo()
    {
        ITransaction step;
        synchronized (this)
        {
            step = redoSteps.poll();
        }
        if (step != null)
        {
            TransactionManager.instance().redo(step);
            synchronized (this)
            {
                undoSteps.push(step);
            }
            for (Listener listener : getListenerArray(Listener.class))
            {
                listener.undoManagerDidRedo(this, step);
            }
        }
    }
}
