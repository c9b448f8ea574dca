// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.transaction;

/**
 * The changes made between the begin of a transaction and its commit or rollback.
 */
public interface ITransaction
{
    /**
     * @return the name the user sees for the transaction's undo step, or null
     */
    String getName();

    /**
     * Keeps the changes; see {@link com.subx.general.core.iapi.transaction.TransactionManager#commit}.
     */
    void commit();

    /**
     * Takes the changes back; see
     * {@link com.subx.general.core.iapi.transaction.TransactionManager#rollback}.
     */
    void rollback();
}
