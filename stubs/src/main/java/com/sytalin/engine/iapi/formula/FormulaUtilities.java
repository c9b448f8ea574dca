// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi.formula;

/**
 * Helpers for showing formula problems to the user.
 */
public final class FormulaUtilities
{
    private FormulaUtilities()
    {
    }

    /**
     * The message of an expression's error, with the cause's message when it has none of its own.
     */
    public static String getHumanReadableErrorMessage(Exception error)
    {
        if (error == null)
        {
            return null;
        }
        Throwable t = error;
        while (t.getMessage() == null && t.getCause() != null)
        {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
