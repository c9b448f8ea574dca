// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.document;

/**
 * Resolves the model expressions embedded in a text. The stand-in host has no formula language,
 * so a text is its own value.
 */
public final class ExpressionString
{
    private ExpressionString()
    {
    }

    public static String resolveExpressions(String text, Object table, Object environment)
    {
        return text;
    }
}
