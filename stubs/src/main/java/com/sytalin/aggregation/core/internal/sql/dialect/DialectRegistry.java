// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.ISQLDialect.LimitSyntax;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SQL dialects known, found by the prefix of a JDBC URL.
 */
public class DialectRegistry
{
    private static final Set<AggregationFunction> ALL = EnumSet.allOf(AggregationFunction.class);
    /**
     * Without the statistical functions (variance and standard deviation).
     */
    private static final Set<AggregationFunction> BASIC = EnumSet.of(AggregationFunction.SUM,
        AggregationFunction.AVERAGE, AggregationFunction.COUNT, AggregationFunction.MIN, AggregationFunction.MAX);

    /**
     * Made after the sets of functions that it uses.
     */
    public static final DialectRegistry cInstance = new DialectRegistry();

    private final Map<String, ISQLDialect> dialects = new LinkedHashMap<>();
    private final ISQLDialect unknown = new Dialect("unknown", LimitSyntax.UNSUPPORTED, BASIC);

    protected DialectRegistry()
    {
        register("jdbc:h2:", new Dialect("H2", LimitSyntax.LIMIT, ALL));
        register("jdbc:postgresql:", new Dialect("PostgreSQL", LimitSyntax.LIMIT, ALL));
        register("jdbc:mysql:", new Dialect("MySQL", LimitSyntax.LIMIT, ALL));
        register("jdbc:mariadb:", new Dialect("MariaDB", LimitSyntax.LIMIT, ALL));
        register("jdbc:hsqldb:", new Dialect("HSQLDB", LimitSyntax.LIMIT, ALL));
        register("jdbc:sqlite:", new Dialect("SQLite", LimitSyntax.LIMIT, BASIC));
        register("jdbc:sqlserver:", new Dialect("SQL Server", LimitSyntax.TOP, ALL));
        register("jdbc:jtds:sqlserver:", new Dialect("SQL Server", LimitSyntax.TOP, ALL));
        register("jdbc:db2:", new Dialect("DB2", LimitSyntax.FETCH_FIRST, ALL));
        register("jdbc:derby:", new Dialect("Derby", LimitSyntax.FETCH_FIRST, BASIC));
        register("jdbc:oracle:", new Dialect("Oracle", LimitSyntax.ROWNUM, ALL));
    }

    private void register(String urlPrefix, ISQLDialect dialect)
    {
        dialects.put(urlPrefix, dialect);
    }

    /**
     * @param url a JDBC URL, may be null
     * @return the dialect of the database the URL names; for an unknown database one whose limit
     *         syntax is unsupported
     */
    public ISQLDialect getDialect(String url)
    {
        if (url != null)
        {
            String lower = url.trim().toLowerCase(Locale.ROOT);
            for (Map.Entry<String, ISQLDialect> entry : dialects.entrySet())
            {
                if (lower.startsWith(entry.getKey()))
                {
                    return entry.getValue();
                }
            }
        }
        return unknown;
    }

    /**
     * A dialect as a name, a limit syntax and the aggregate functions it has.
     */
    private static final class Dialect implements ISQLDialect
    {
        private final String name;
        private final LimitSyntax limitSyntax;
        private final Set<AggregationFunction> functions;

        Dialect(String name, LimitSyntax limitSyntax, Set<AggregationFunction> functions)
        {
            this.name = name;
            this.limitSyntax = limitSyntax;
            this.functions = functions;
        }

        @Override
        public LimitSyntax getLimitSyntax()
        {
            return limitSyntax;
        }

        @Override
        public boolean supports(AggregationFunction function)
        {
            return functions.contains(function);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
