// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.collection;

import java.util.Collection;
import java.util.Objects;

/**
 * One line of a description: a name and its value, such as "Table" and "orders".
 */
public class NameValuePair
{
    private final String name;
    private final Object value;

    public NameValuePair(String name, Object value)
    {
        this.name = Objects.requireNonNull(name, "name");
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + ": " + value;
    }

    public static final class Utilities
    {
        private Utilities()
        {
        }

        /**
         * The pairs as HTML to put inside an html element: one div per pair, the name in bold.
         * Names and values are escaped. Null or no pairs give an empty text.
         */
        public static String toHTML(Collection<? extends NameValuePair> pairs)
        {
            StringBuilder html = new StringBuilder();
            if (pairs != null)
            {
                for (NameValuePair pair : pairs)
                {
                    html.append("<div><b>").append(escape(pair.getName())).append("</b>: ")
                        .append(escape(String.valueOf(pair.getValue()))).append("</div>");
                }
            }
            return html.toString();
        }

        private static String escape(String text)
        {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
