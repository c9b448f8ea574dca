// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    /**
     * The innermost cause, following getCause until there is none (or it loops).
     */
    public static Throwable getRootCause(Throwable throwable)
    {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable root = throwable;
        while (root != null && root.getCause() != null && seen.put(root, Boolean.TRUE) == null)
        {
            root = root.getCause();
        }
        return root;
    }

    /**
     * The throwable itself if it is unchecked, else wrapped in a RuntimeException. Errors are
     * thrown as they are.
     */
    public static RuntimeException asRuntime(Throwable throwable)
    {
        if (throwable instanceof RuntimeException)
        {
            return (RuntimeException)throwable;
        }
        if (throwable instanceof Error)
        {
            throw (Error)throwable;
        }
        return new RuntimeException(throwable.getMessage(), throwable);
    }
}
