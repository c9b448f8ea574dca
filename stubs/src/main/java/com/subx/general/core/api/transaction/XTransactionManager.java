// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.transaction;

import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.iapi.transaction.TransactionManager;

/**
 * Opens, commits and rolls back the transactions that group changes. Listeners hear of every
 * rollback, whichever document it belongs to.
 */
public abstract class XTransactionManager extends AbstractNotifier
{
    public static final XTransactionManager cInstance = new TransactionManager();

    public interface Listener extends IListener
    {
        void transactionDidRollback(XTransactionManager sender, ITransaction transaction);
    }

    public static class ListenerAdapter implements Listener
    {
        @Override
        public void transactionDidRollback(XTransactionManager sender, ITransaction transaction)
        {
        }
    }

    protected void fireTransactionDidRollback(ITransaction transaction)
    {
        for (Listener listener : getListenerArray(Listener.class))
        {
            listener.transactionDidRollback(this, transaction);
        }
    }
}
