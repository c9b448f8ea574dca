// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.role;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.util.ExceptionUtilities;

/**
 * The session of the current thread. Work run insecurely is marked on the thread so that role
 * checks can let it through.
 */
public final class CurrentSession
{
    private static final ThreadLocal<int[]> cInsecureDepth = ThreadLocal.withInitial(() -> new int[1]);

    private CurrentSession()
    {
    }

    /**
     * Runs the operation on this thread without the session's role checks. A checked exception
     * from the operation comes out wrapped in a RuntimeException.
     */
    public static void performInsecurely(VoidOperation operation)
    {
        int[] depth = cInsecureDepth.get();
        depth[0]++;
        try
        {
            operation.run();
        }
        catch (Exception e)
        {
            throw ExceptionUtilities.asRuntime(e);
        }
        finally
        {
            depth[0]--;
        }
    }

    /**
     * True while this thread runs an operation handed to {@link #performInsecurely}.
     */
    public static boolean isInsecure()
    {
        return cInsecureDepth.get()[0] > 0;
    }
}
