// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

public final class HTMLUtilities
{
    private HTMLUtilities()
    {
    }

    /**
     * The text inside the tags, the first outermost: ("x", "html", "p width=\"500\"") gives
     * &lt;html&gt;&lt;p width="500"&gt;x&lt;/p&gt;&lt;/html&gt;. A tag may carry attributes; the
     * closing tag has the name only. The text is not escaped, so it may hold markup.
     */
    public static String wrapInHTMLTags(String text, String... tags)
    {
        StringBuilder html = new StringBuilder();
        for (String tag : tags)
        {
            html.append('<').append(tag).append('>');
        }
        html.append(text);
        for (int i = tags.length - 1; i >= 0; i--)
        {
            String name = tags[i].trim().split("\\s+", 2)[0];
            html.append("</").append(name).append('>');
        }
        return html.toString();
    }
}
