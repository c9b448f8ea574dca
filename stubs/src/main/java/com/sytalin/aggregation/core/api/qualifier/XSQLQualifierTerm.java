// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;

import java.util.Map;
import java.util.Objects;

/**
 * A filter written as the condition of an SQL WHERE clause, for SQL sources.
 */
public class XSQLQualifierTerm extends XQualifierTerm
{
    public static final Factory cFactory = new Factory();

    /**
     * Makes SQL filters.
     */
    public static class Factory
    {
        protected Factory()
        {
        }

        public XSQLQualifierTerm create(String sql)
        {
            return new XSQLQualifierTerm(sql);
        }
    }

    /**
     * @return the WHERE condition the filter stands for: the text of an SQL filter, or the
     *         conditions of a built filter written as SQL; "" for no filter
     */
    public static String getSQL(XQualifierTerm term, IAggregatedDataSource source)
    {
        return term == null ? "" : term.toSQL();
    }

    private final String sql;

    protected XSQLQualifierTerm(String sql)
    {
        this.sql = Objects.requireNonNull(sql, "sql");
    }

    public String getSQL()
    {
        return sql;
    }

    @Override
    protected XQualifierTerm copyTerm(Map<XQualifierTerm, XQualifierTerm> copies)
    {
        return new XSQLQualifierTerm(sql);
    }

    @Override
    public boolean isEquivalentTree(XQualifierTerm other)
    {
        return other instanceof XSQLQualifierTerm && ((XSQLQualifierTerm)other).sql.equals(sql);
    }

    @Override
    public String toSQL()
    {
        return sql;
    }
}
