// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports a failure that the program gets over: it is logged for the class where it happened,
 * and the caller goes on.
 */
public final class SoftException
{
    private SoftException()
    {
    }

    public static void raise(Class<?> source, Throwable throwable)
    {
        raise(source, throwable.getMessage(), throwable);
    }

    public static void raise(Class<?> source, String message, Throwable throwable)
    {
        Logger.getLogger(source.getName()).log(Level.WARNING, message, throwable);
    }
}
