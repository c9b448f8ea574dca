// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.role;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.role.XSession;
import com.subx.general.core.iapi.transaction.TransactionManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;

/**
 * The session of the current thread. Work run insecurely is marked on the thread so that role
 * checks can let it through.
 */
public final class CurrentSession
{
    /** The session used where no other is given: a role of no document. */
    public static final XSession cDefaultSession = new XSession(new XInternalRole("Default"));

    private static final ThreadLocal<int[]> cInsecureDepth = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<XSession> cSession = new ThreadLocal<>();

    private CurrentSession()
    {
    }

    /**
     * The session set for this thread by {@link #performWithSession}, or the default session.
     */
    public static XSession getThreadCurrentSession()
    {
        XSession session = cSession.get();
        return session != null ? session : cDefaultSession;
    }

    /**
     * Runs the operation with the session as this thread's current one; a null session leaves the
     * current one. A checked exception from the operation comes out wrapped in a
     * RuntimeException.
     */
    public static <T> T performWithSession(XSession session, IOperation<T> operation)
    {
        XSession previous = cSession.get();
        if (session != null)
        {
            cSession.set(session);
        }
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
            cSession.set(previous);
        }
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
     * Runs the operation insecurely and with no transaction open, so that its changes are made
     * but not recorded for undo.
     */
    public static void performInsecurelyOutsideTransaction(VoidOperation operation)
    {
        TransactionManager.instance().performOutsideTransaction(() ->
        {
            performInsecurely(operation);
            return null;
        });
    }

    /**
     * True while this thread runs an operation handed to {@link #performInsecurely}.
     */
    public static boolean isInsecure()
    {
        return cInsecureDepth.get()[0] > 0;
    }
}
