// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi;

import java.util.regex.Pattern;

/**
 * Patterns for the search boxes that filter lists and trees.
 */
public final class PatternUtilities
{
    private PatternUtilities()
    {
    }

    /**
     * A pattern that matches a whole text containing the search text. In the search text, * stands
     * for any run of characters and ? for any one character; everything else is taken as it is.
     *
     * @param flags flags of {@link Pattern}, such as {@link Pattern#CASE_INSENSITIVE}
     */
    public static Pattern patternForSearchText(String searchText, int flags)
    {
        StringBuilder regex = new StringBuilder(".*");
        StringBuilder literal = new StringBuilder();
        for (char c : searchText.toCharArray())
        {
            if (c == '*' || c == '?')
            {
                if (literal.length() > 0)
                {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            }
            else
            {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
        {
            regex.append(Pattern.quote(literal.toString()));
        }
        regex.append(".*");
        return Pattern.compile(regex.toString(), flags | Pattern.DOTALL);
    }

    /**
     * Whether the pattern matches the whole text. A null text, and a text too long for the
     * matcher, does not match.
     */
    public static boolean safePatternMatching(Pattern pattern, String text)
    {
        if (text == null)
        {
            return false;
        }
        try
        {
            return pattern.matcher(text).matches();
        }
        catch (StackOverflowError e)
        {
            return false;
        }
    }
}
