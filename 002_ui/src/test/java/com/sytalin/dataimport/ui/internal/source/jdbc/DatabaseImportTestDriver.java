package com.sytalin.dataimport.ui.internal.source.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver that is not in the class path's driver list, for adding one from a jar file:
 * "jdbc:dbimporttest:NAME" opens the H2 in-memory database NAME.
 */
public class DatabaseImportTestDriver implements Driver
{
    private static final String PREFIX = "jdbc:dbimporttest:";

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url) ? new org.h2.Driver().connect("jdbc:h2:mem:" + url.substring(PREFIX.length()), info) : null;
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger()
    {
        return Logger.getGlobal();
    }
}
