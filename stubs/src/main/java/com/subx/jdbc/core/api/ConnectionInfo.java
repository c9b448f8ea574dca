// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.api;

import com.subx.jdbc.core.iapi.DriverInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

/**
 * What it takes to open a database connection: the JDBC URL, the driver class and the connection
 * properties (such as "user" and "password"). Equal when all three are equal.
 */
public class ConnectionInfo
{
    private String url;
    private final String driverClassName;
    private final Properties properties = new Properties();

    /**
     * @param url the JDBC URL
     * @param driverClassName the driver class to load, or null to leave the choice to DriverManager
     */
    public ConnectionInfo(String url, String driverClassName)
    {
        this(url, driverClassName, null);
    }

    /**
     * @param driver the driver to use, or null to leave the choice to DriverManager
     */
    public ConnectionInfo(String url, XDriverInfo driver)
    {
        this(url, driver == null ? null : driver.getDriver(), null);
    }

    /**
     * @param properties the connection properties, copied; may be null
     */
    public ConnectionInfo(String url, String driverClassName, Properties properties)
    {
        this.url = url;
        this.driverClassName = driverClassName;
        if (properties != null)
        {
            this.properties.putAll(properties);
        }
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Replaces the URL, as when expressions in it are resolved.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDriverClassName()
    {
        return driverClassName;
    }

    /**
     * @return the registered driver of the driver class, or else the first registered driver that
     *         accepts the URL; null when there is none
     */
    public XDriverInfo getDriver()
    {
        if (driverClassName != null && !driverClassName.isEmpty())
        {
            return XDriverRegistry.cInstance.findDriver(driverClassName);
        }
        return url == null ? null : XDriverRegistry.cInstance.findDriverForUrl(url);
    }

    /**
     * @return a copy of the connection properties
     */
    public Properties getProperties()
    {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    /**
     * Opens a new connection.
     *
     * @throws DriverNotFoundException when the driver class cannot be loaded
     */
    public Connection connect() throws SQLException
    {
        return connect(properties);
    }

    /**
     * Opens a new connection with the given connection properties instead of this info's own.
     * A registered driver (which may come from a jar file) opens it; otherwise DriverManager does.
     *
     * @throws DriverNotFoundException when the driver class cannot be loaded
     */
    public Connection connect(Properties connectionProperties) throws SQLException
    {
        DriverInfo registered = XDriverRegistry.cInstance.findDriver(driverClassName);
        if (registered != null)
        {
            Connection connection = registered.getDriverInstance().connect(url, connectionProperties);
            if (connection == null)
            {
                throw new SQLException("The database driver " + driverClassName + " does not accept the URL " + url + ".");
            }
            return connection;
        }
        if (driverClassName != null && !driverClassName.isEmpty())
        {
            try
            {
                Class.forName(driverClassName, true, ConnectionInfo.class.getClassLoader());
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                throw new DriverNotFoundException("The database driver " + driverClassName + " was not found.", e);
            }
        }
        return DriverManager.getConnection(url, connectionProperties);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ConnectionInfo))
        {
            return false;
        }
        ConnectionInfo info = (ConnectionInfo)other;
        return Objects.equals(url, info.url) && Objects.equals(driverClassName, info.driverClassName)
            && properties.equals(info.properties);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(url, driverClassName, properties);
    }

    @Override
    public String toString()
    {
        return url;
    }
}
