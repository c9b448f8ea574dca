// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.jdbc;

import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.XDriverInfo;

import java.util.Objects;

/**
 * A database connection the user saved under a name.
 */
public class NamedConnection
{
    private final String name;
    private final ConnectionInfo connectionInfo;

    public NamedConnection(String name, ConnectionInfo connectionInfo)
    {
        this.name = Objects.requireNonNull(name, "name");
        this.connectionInfo = Objects.requireNonNull(connectionInfo, "connectionInfo");
    }

    public String getName()
    {
        return name;
    }

    public String getURL()
    {
        return connectionInfo.getUrl();
    }

    /**
     * @return the driver, in the version known to the application, that the connection uses;
     *         null when it is not registered
     */
    public XDriverInfo getVersion()
    {
        return connectionInfo.getDriver();
    }

    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof NamedConnection && name.equals(((NamedConnection)other).name)
            && connectionInfo.equals(((NamedConnection)other).connectionInfo);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, connectionInfo);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
