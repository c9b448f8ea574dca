// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.jdbc.SQLValidationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Statements for data sources, and the check that SQL typed by a user only reads data.
 */
public final class JDBCUtilities
{
    /**
     * Keywords that start (or, inside a WITH query, contain) a statement that changes data or
     * the database.
     */
    private static final Set<String> DATA_CHANGING = new HashSet<>(Arrays.asList("INSERT", "UPDATE",
        "DELETE", "MERGE", "UPSERT", "REPLACE", "DROP", "CREATE", "ALTER", "TRUNCATE", "RENAME", "GRANT",
        "REVOKE"));

    private JDBCUtilities()
    {
    }

    /**
     * @return a read-only statement whose results can be scrolled
     */
    public static Statement createStatement(Connection connection) throws SQLException
    {
        return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Checks SQL before it is run. The text must hold one statement (a trailing semicolon is
     * allowed). Strict: the statement is a query, starting with SELECT or WITH, with no
     * data-changing keyword and no INTO anywhere in it. Lenient: any statement that does not
     * change data, so it does not start with a data-changing keyword (nor has one inside a WITH
     * query). Text in quotes and comments is not looked at; a word followed by "(" is a function
     * call, not a keyword.
     *
     * @return the statement without trailing semicolon and surrounding white space
     * @throws SQLValidationException when the SQL is refused
     */
    public static String sanitizeSQL(String sql, boolean strict) throws SQLValidationException
    {
        List<SqlPart> statements = split(sql == null ? "" : sql);
        statements.removeIf(s -> s.end < 0);
        if (statements.isEmpty())
        {
            throw new SQLValidationException("The SQL holds no statement.");
        }
        if (statements.size() > 1)
        {
            throw new SQLValidationException("The SQL holds more than one statement.");
        }
        SqlPart statement = statements.get(0);
        String first = statement.keywords.isEmpty() ? "" : statement.keywords.get(0);
        if (strict)
        {
            if (!first.equals("SELECT") && !first.equals("WITH"))
            {
                throw new SQLValidationException("Only a SELECT query is allowed here.");
            }
            for (String keyword : statement.keywords)
            {
                if (DATA_CHANGING.contains(keyword) || keyword.equals("INTO"))
                {
                    throw new SQLValidationException("The query may not use " + keyword + ".");
                }
            }
        }
        else
        {
            if (DATA_CHANGING.contains(first))
            {
                throw new SQLValidationException("A statement that changes data (" + first + ") is not allowed.");
            }
            if (first.equals("WITH"))
            {
                for (String keyword : statement.keywords)
                {
                    if (DATA_CHANGING.contains(keyword))
                    {
                        throw new SQLValidationException("A statement that changes data (" + keyword
                            + ") is not allowed.");
                    }
                }
            }
        }
        return sql.substring(statement.start, statement.end);
    }

    /**
     * One statement of an SQL text: where its content starts and ends (end -1 when it has none)
     * and its keywords in upper case.
     */
    private static final class SqlPart
    {
        int start = -1;
        int end = -1;
        final List<String> keywords = new ArrayList<>();
    }

    /**
     * Splits SQL at the semicolons outside quotes and comments.
     */
    private static List<SqlPart> split(String sql)
    {
        List<SqlPart> statements = new ArrayList<>();
        SqlPart current = new SqlPart();
        statements.add(current);
        String pendingWord = null;
        int length = sql.length();
        int i = 0;
        while (i < length)
        {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-')
            {
                int eol = sql.indexOf('\n', i);
                i = eol < 0 ? length : eol + 1;
                continue;
            }
            if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*')
            {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? length : close + 2;
                continue;
            }
            // A word is a keyword unless the next significant character opens a call.
            if (pendingWord != null)
            {
                if (c != '(')
                {
                    current.keywords.add(pendingWord);
                }
                pendingWord = null;
            }
            if (c == ';')
            {
                current = new SqlPart();
                statements.add(current);
                i++;
                continue;
            }
            if (current.start < 0)
            {
                current.start = i;
            }
            if (c == '\'' || c == '"' || c == '`')
            {
                i = skipQuoted(sql, i, c);
            }
            else if (Character.isLetter(c) || c == '_')
            {
                int wordStart = i;
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'
                    || sql.charAt(i) == '$'))
                {
                    i++;
                }
                pendingWord = sql.substring(wordStart, i).toUpperCase(Locale.ROOT);
            }
            else
            {
                i++;
            }
            current.end = i;
        }
        if (pendingWord != null)
        {
            current.keywords.add(pendingWord);
        }
        return statements;
    }

    /**
     * @return the index after the closing quote; a doubled quote stands for the quote itself
     */
    private static int skipQuoted(String sql, int open, char quote)
    {
        int i = open + 1;
        while (i < sql.length())
        {
            if (sql.charAt(i) == quote)
            {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote)
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return sql.length();
    }

    /**
     * The data type of values of a JDBC column type (java.sql.Types).
     */
    public static DataType toDataType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return DataType.Integer;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.Double;
            case Types.DATE:
                return DataType.Date;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateTime;
            case Types.BIT:
            case Types.BOOLEAN:
                return DataType.Boolean;
            default:
                return DataType.String;
        }
    }
}
