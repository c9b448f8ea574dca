// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.change;

import com.subx.general.core.iapi.transaction.TransactionManager;

import java.util.Arrays;
import java.util.List;

/**
 * Work to run after the change, once however often it is posted during one transaction: posts
 * from the same place in the code with equal keys are one, and the last one posted runs.
 */
public final class SingletonAfterChange
{
    private SingletonAfterChange()
    {
    }

    /**
     * @param significant whether the work counts as a change of the document; the stand-in keeps
     *            no modified flag, so it does not matter here
     * @param keys what else makes posts one, such as the view the work is for
     */
    public static void post(Runnable work, boolean significant, Object... keys)
    {
        List<Object> key = List.of(work.getClass(), Arrays.asList(keys));
        TransactionManager.instance().postAfterChange(key, work);
    }
}
