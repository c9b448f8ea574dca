// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.core.api.progress.ProgressMonitor;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.data.core.api.auth.AuthInfo;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.api.auth.IAuthInfoManager;
import com.subx.general.data.core.api.jdbc.IConnectionConfigurationManager;
import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.DriverNotFoundException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The connection side of a JDBC data source: which database it reads, the open connection, and
 * the cancelling of a running statement.
 */
public abstract class AbstractJDBCDataSource implements XJDBCDataSource
{
    private static final String CONNECTION_NAME_KEY = "connection-name";
    private static final String URL_KEY = "connection-url";
    private static final String DRIVER_KEY = "connection-driver";
    private static final String PROPERTY_KEY_PREFIX = "connection-property.";

    protected String connectionName;
    protected ConnectionInfo connectionInfo;
    private Connection connection;
    /**
     * Set when a CancelThread cancels this source's statement.
     */
    private volatile boolean canceled;

    /**
     * Cancels a running statement when the progress monitor of the thread that runs it is
     * canceled. Watches until done() is called.
     */
    public static class CancelThread extends Thread
    {
        private final AbstractJDBCDataSource source;
        private final ProgressMonitor progress;
        private final Statement statement;
        private volatile boolean finished;

        /**
         * Starts watching at once; with no progress monitor there is nothing to watch.
         */
        public CancelThread(AbstractJDBCDataSource source, ProgressMonitor progress, Statement statement)
        {
            super("JDBC statement cancel watcher");
            this.source = source;
            this.progress = progress;
            this.statement = statement;
            source.canceled = false;
            setDaemon(true);
            if (progress != null && statement != null)
            {
                start();
            }
        }

        @Override
        public void run()
        {
            while (!finished)
            {
                if (progress.isCanceled())
                {
                    source.canceled = true;
                    try
                    {
                        statement.cancel();
                    }
                    catch (SQLException e)
                    {
                        // The statement is closed or cannot be canceled: nothing is left to stop.
                    }
                    return;
                }
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        /**
         * Stops watching.
         */
        public void done()
        {
            finished = true;
            interrupt();
        }
    }

    /**
     * @return whether the last statement run under a CancelThread was canceled
     */
    protected boolean wasCanceled()
    {
        return canceled;
    }

    @Override
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * Uses the connection saved under the name, when there is one: its connection information
     * replaces this source's, and an open connection is closed.
     */
    @Override
    public void setConnectionName(String name)
    {
        this.connectionName = name;
        NamedConnection saved = name == null ? null
            : IConnectionConfigurationManager.cRegistry.getManager().getConfiguration(name);
        if (saved != null && !saved.getConnectionInfo().equals(connectionInfo))
        {
            this.connectionInfo = saved.getConnectionInfo();
            closeConnection();
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    /**
     * Sets the database to read; an open connection to another database is closed.
     */
    @Override
    public void setConnectionInfo(ConnectionInfo info)
    {
        this.connectionInfo = info;
        closeConnection();
    }

    @Override
    public String getUrl()
    {
        return connectionInfo == null ? null : connectionInfo.getUrl();
    }

    public boolean hasConnectionInformation()
    {
        return getUrl() != null && !getUrl().isEmpty();
    }

    /**
     * @return the open connection, opened now when there is none. Credentials come from the
     *         connection properties, or else from those remembered for the URL; the context is
     *         asked for them first when it is preemptive, and otherwise after the database refused
     *         the login. Credentials that worked are remembered for the URL.
     * @throws DriverNotFoundException when the driver class cannot be loaded
     * @throws OperationCanceledException when a preemptive context gave no credentials
     */
    @Override
    public Connection getConnection(IAuthInfoContext context) throws SQLException, DriverNotFoundException
    {
        if (connection == null || connection.isClosed())
        {
            if (!hasConnectionInformation())
            {
                throw new SQLException("The data source has no database connection.");
            }
            String realm = getUrl();
            AuthInfo info = IAuthInfoManager.getInstance().getAuthInfo(realm);
            if (context != null && context.isPreemptive())
            {
                info = context.getAuthenticationInfo(realm, info);
                if (info == null)
                {
                    throw new OperationCanceledException();
                }
            }
            try
            {
                connection = connectionInfo.connect(withCredentials(info));
            }
            catch (DriverNotFoundException e)
            {
                throw e;
            }
            catch (SQLException e)
            {
                // Only a refused login (SQL state class 28) is worth asking the user about.
                boolean refused = e.getSQLState() != null && e.getSQLState().startsWith("28");
                if (context == null || context.isPreemptive() || !refused)
                {
                    throw e;
                }
                info = context.getAuthenticationInfo(realm, info);
                if (info == null)
                {
                    throw e;
                }
                connection = connectionInfo.connect(withCredentials(info));
            }
            if (info != null)
            {
                IAuthInfoManager.getInstance().setAuthInfo(realm, info);
            }
        }
        return connection;
    }

    private Properties withCredentials(AuthInfo info)
    {
        Properties properties = connectionInfo.getProperties();
        if (info != null)
        {
            if (info.getUser() != null)
            {
                properties.setProperty("user", info.getUser());
            }
            if (info.getPassword() != null)
            {
                properties.setProperty("password", info.getPassword());
            }
        }
        return properties;
    }

    /**
     * Closes the open connection; the next read opens a new one.
     */
    @Override
    public void shutdown()
    {
        closeConnection();
    }

    /**
     * Closes the open connection, if any.
     */
    protected void closeConnection()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                // A connection that fails to close is dropped all the same.
            }
            connection = null;
        }
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        closeConnection();
        this.connectionName = (String)config.get(CONNECTION_NAME_KEY);
        String url = (String)config.get(URL_KEY);
        if (url == null)
        {
            this.connectionInfo = null;
            return;
        }
        Properties properties = new Properties();
        for (String key : config.keySet())
        {
            if (key.startsWith(PROPERTY_KEY_PREFIX))
            {
                properties.setProperty(key.substring(PROPERTY_KEY_PREFIX.length()), (String)config.get(key));
            }
        }
        this.connectionInfo = new ConnectionInfo(url, (String)config.get(DRIVER_KEY), properties);
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        config.put(CONNECTION_NAME_KEY, connectionName);
        if (connectionInfo != null)
        {
            config.put(URL_KEY, connectionInfo.getUrl());
            config.put(DRIVER_KEY, connectionInfo.getDriverClassName());
            Properties properties = connectionInfo.getProperties();
            for (String name : properties.stringPropertyNames())
            {
                config.put(PROPERTY_KEY_PREFIX + name, properties.getProperty(name));
            }
        }
    }
}
