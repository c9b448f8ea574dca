// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.change;

import com.subx.general.core.iapi.transaction.TransactionManager;

/**
 * Work to run once the change being made is complete: when the outermost open transaction
 * commits, or at once when no transaction is open. A rollback drops it.
 */
public final class AfterChange
{
    private AfterChange()
    {
    }

    public static void post(Runnable work)
    {
        TransactionManager.instance().postAfterChange(new Object(), work);
    }

    /**
     * Posts work that does not count as a change of the document, such as a repaint. The stand-in
     * keeps no modified flag, so this runs like {@link #post}.
     */
    public static void postInsignificantChange(Runnable work)
    {
        post(work);
    }
}
