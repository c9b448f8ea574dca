// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

public final class StringUtilities
{
    private StringUtilities()
    {
    }

    public static boolean isNullorEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    /**
     * The first lines of the text, at most the given number, with "..." as an extra line when
     * lines were left out. Null stays null.
     */
    public static String truncateLines(String text, int maxLines)
    {
        if (text == null)
        {
            return null;
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        if (lines.length <= maxLines)
        {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < maxLines; i++)
        {
            result.append(lines[i]).append('\n');
        }
        return result.append("...").toString();
    }
}
