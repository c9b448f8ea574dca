// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.transaction;

import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.transaction.ITransaction;
import com.subx.general.core.api.transaction.XTransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the open transactions of each thread as a stack. A change posted while a transaction is
 * open is recorded in the innermost one, so that a rollback, undo or redo can take it back or make
 * it again. Work posted to run after the change runs when the outermost transaction commits, or at
 * once when none is open. Committing an inner transaction hands its changes to the one around it.
 */
public class TransactionManager extends XTransactionManager
{
    // Instance fields only: the single instance is made while XTransactionManager is initialized.
    // A long transaction may be committed on another thread than the one that began it, so the
    // stacks are safe to share.
    private final ThreadLocal<Deque<Transaction>> open = ThreadLocal.withInitial(ConcurrentLinkedDeque::new);

    public static TransactionManager instance()
    {
        return (TransactionManager)cInstance;
    }

    /**
     * Opens a transaction inside the current one, if any, on this thread.
     */
    public ITransaction begin()
    {
        return begin(null);
    }

    /**
     * @param name what the user sees for the transaction's undo step
     */
    public ITransaction begin(String name)
    {
        Deque<Transaction> stack = open.get();
        Transaction transaction = new Transaction(name, stack);
        stack.push(transaction);
        return transaction;
    }

    /**
     * True while a transaction is open on this thread.
     */
    public boolean isInTransaction()
    {
        return !open.get().isEmpty();
    }

    /**
     * Closes the transaction, first committing the ones still open inside it. An inner transaction
     * hands its changes to the one around it; the outermost one runs the work posted for after the
     * change.
     */
    public void commit(ITransaction transaction)
    {
        Transaction closing = (Transaction)transaction;
        Deque<Transaction> stack = closing.stack;
        if (!stack.contains(closing))
        {
            throw new IllegalStateException("The transaction " + closing + " is not open");
        }
        while (stack.peek() != closing)
        {
            commit(stack.peek());
        }
        stack.pop();
        Transaction outer = stack.peek();
        if (outer != null)
        {
            outer.changes.addAll(closing.changes);
            outer.afterChanges.putAll(closing.afterChanges);
        }
        else
        {
            List<Runnable> work = new ArrayList<>(closing.afterChanges.values());
            closing.afterChanges.clear();
            for (Runnable runnable : work)
            {
                runnable.run();
            }
        }
    }

    /**
     * Takes back the changes of the transaction and of the ones still open inside it, newest
     * first, and drops the work posted for after them. Listeners hear of the rollback. A
     * transaction that is no longer open is left as it is.
     *
     * @param cause why the transaction failed, or null
     */
    public void rollback(ITransaction transaction, Throwable cause)
    {
        Transaction closing = (Transaction)transaction;
        Deque<Transaction> stack = closing.stack;
        if (!stack.contains(closing))
        {
            return;
        }
        Transaction top;
        do
        {
            top = stack.pop();
            top.afterChanges.clear();
            Transaction reverted = top;
            performOutsideTransaction(() ->
            {
                reverted.revert();
                return null;
            });
        }
        while (top != closing);
        if (cause != null)
        {
            Logger.getLogger(TransactionManager.class.getName()).log(Level.FINE,
                "Rolled back " + closing, cause);
        }
        fireTransactionDidRollback(closing);
    }

    /**
     * Runs the operation with no transaction open on this thread, so that the changes it posts
     * are made but not recorded. The thread's open transactions are back afterwards.
     */
    public <T> T performOutsideTransaction(IOperation<T> operation)
    {
        Deque<Transaction> saved = open.get();
        open.set(new ConcurrentLinkedDeque<>());
        try
        {
            return operation.perform();
        }
        catch (Exception e)
        {
            throw ExceptionUtilities.asRuntime(e);
        }
        finally
        {
            open.set(saved);
        }
    }

    /**
     * Records a change that has just been made in the innermost open transaction, if any.
     */
    public void record(Change change)
    {
        Transaction current = open.get().peek();
        if (current != null)
        {
            current.changes.add(change);
        }
    }

    /**
     * Runs the work when the outermost transaction commits, or now when none is open. Work posted
     * again under an equal key replaces the earlier work and keeps its place.
     *
     * @param key what makes posts one; a new Object for work that is never merged
     */
    public void postAfterChange(Object key, Runnable work)
    {
        Transaction current = open.get().peek();
        if (current == null)
        {
            work.run();
        }
        else
        {
            current.afterChanges.put(key, work);
        }
    }

    /**
     * Takes back a committed transaction's changes, newest first, without recording anything.
     */
    public void undo(ITransaction transaction)
    {
        performOutsideTransaction(() ->
        {
            ((Transaction)transaction).revert();
            return null;
        });
    }

    /**
     * Makes a committed transaction's changes again, in order, without recording anything.
     */
    public void redo(ITransaction transaction)
    {
        performOutsideTransaction(() ->
        {
            for (Change change : ((Transaction)transaction).changes)
            {
                change.apply();
            }
            return null;
        });
    }

    private final class Transaction implements ITransaction
    {
        private final String name;
        private final Deque<Transaction> stack;
        private final List<Change> changes = new ArrayList<>();
        private final Map<Object, Runnable> afterChanges = new LinkedHashMap<>();

        Transaction(String name, Deque<Transaction> stack)
        {
            this.name = name;
            this.stack = stack;
        }

        void revert()
        {
            for (int i = changes.size() - 1; i >= 0; i--)
            {
                changes.get(i).revert();
            }
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public void commit()
        {
            TransactionManager.this.commit(this);
        }

        @Override
        public void rollback()
        {
            TransactionManager.this.rollback(this, null);
        }

        @Override
        public String toString()
        {
            return "transaction " + (name == null ? "" : name + " ") + "(" + changes.size() + " changes)";
        }
    }
}
