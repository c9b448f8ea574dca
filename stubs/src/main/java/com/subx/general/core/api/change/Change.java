// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.change;

import com.subx.general.core.iapi.transaction.TransactionManager;

/**
 * A change that can be made again and taken back. Posting it makes it now and records it in the
 * open transaction, so that undo, redo and rollback reach it.
 */
public abstract class Change
{
    /**
     * Posts a change made of two pieces of work; either may be null.
     *
     * @param forward run now and on redo
     * @param back run on undo and rollback
     */
    public static void post(Runnable forward, Runnable back)
    {
        new Change()
        {
            @Override
            public void apply()
            {
                if (forward != null)
                {
                    forward.run();
                }
            }

            @Override
            public void revert()
            {
                if (back != null)
                {
                    back.run();
                }
            }
        }.post();
    }

    public void post()
    {
        apply();
        TransactionManager.instance().record(this);
    }

    /**
     * Makes the change: when it is posted and on redo.
     */
    public abstract void apply();

    /**
     * Takes the change back: on undo and rollback.
     */
    public abstract void revert();
}
