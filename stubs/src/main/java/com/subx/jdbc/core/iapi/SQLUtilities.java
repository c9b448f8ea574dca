// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Names in SQL text: checking, quoting and unquoting them.
 */
public final class SQLUtilities
{
    /**
     * Reserved words of standard SQL, which cannot be used as plain names.
     */
    public static final Set<String> STANDARD_KEYWORDS = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList(
        "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK", "COLUMN", "CONSTRAINT",
        "CREATE", "CROSS", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "DEFAULT", "DELETE", "DESC",
        "DISTINCT", "DROP", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL",
        "GRANT", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE",
        "LIMIT", "NATURAL", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT",
        "SELECT", "SET", "TABLE", "THEN", "TRUE", "UNION", "UNIQUE", "UPDATE", "USING", "VALUES", "WHEN", "WHERE",
        "WITH")));

    private SQLUtilities()
    {
    }

    /**
     * A valid plain name starts with a letter and holds only letters, digits and underscores,
     * and is not a reserved word of standard SQL.
     *
     * @param allowQuoted whether a name in double quotes (with any text inside, a doubled quote
     *        standing for itself) is valid too
     */
    public static boolean isValidNameInSQL(String name, boolean allowQuoted)
    {
        if (name == null || name.isEmpty())
        {
            return false;
        }
        if (allowQuoted && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
        {
            String inner = name.substring(1, name.length() - 1);
            return !inner.isEmpty() && inner.replace("\"\"", "").indexOf('"') < 0;
        }
        if (!Character.isLetter(name.charAt(0)))
        {
            return false;
        }
        for (int i = 1; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
            {
                return false;
            }
        }
        return !STANDARD_KEYWORDS.contains(name.toUpperCase(java.util.Locale.ROOT));
    }

    /**
     * Encloses a name in the quote string (a two-character quote string such as "[]" gives the
     * opening and the closing character); a closing quote inside the name is doubled. A blank
     * quote string means the database does not quote names, and the name is returned as it is.
     */
    public static String quote(String name, String quoteString)
    {
        if (name == null || quoteString == null || quoteString.trim().isEmpty())
        {
            return name;
        }
        String open = quoteString.substring(0, 1);
        String close = quoteString.length() > 1 ? quoteString.substring(1, 2) : open;
        return open + name.replace(close, close + close) + close;
    }

    /**
     * Removes the quoting from a name or a dotted chain of names: "\"PUBLIC\".\"My Table\"" gives
     * "PUBLIC.My Table". Double quotes, back quotes and brackets are understood; a doubled quote
     * inside a quoted name stands for the quote.
     */
    public static String unsqlify(String name)
    {
        if (name == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < name.length())
        {
            char c = name.charAt(i);
            char close = c == '"' ? '"' : c == '`' ? '`' : c == '[' ? ']' : 0;
            if (close == 0)
            {
                result.append(c);
                i++;
                continue;
            }
            i++;
            while (i < name.length())
            {
                char inner = name.charAt(i);
                if (inner == close)
                {
                    if (i + 1 < name.length() && name.charAt(i + 1) == close)
                    {
                        result.append(close);
                        i += 2;
                        continue;
                    }
                    i++;
                    break;
                }
                result.append(inner);
                i++;
            }
        }
        return result.toString();
    }
}
