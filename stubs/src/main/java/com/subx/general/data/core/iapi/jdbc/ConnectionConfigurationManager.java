// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;
import com.subx.general.data.core.api.jdbc.IConnectionConfigurationManager;
import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.jdbc.core.api.ConnectionInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the saved connections in the user's configuration, in jdbc/connections.xml, written on
 * every change. Passwords are not saved.
 */
public class ConnectionConfigurationManager implements IConnectionConfigurationManager
{
    private static final String NAMESPACE = "jdbc";
    private static final String FILE_NAME = "connections.xml";
    private static final String PASSWORD = "password";

    private final IConfigurationNode node;
    private Map<String, NamedConnection> connections;

    public ConnectionConfigurationManager()
    {
        this(IConfiguration.create().getUserConfigurationNode(NAMESPACE, FILE_NAME));
    }

    public ConnectionConfigurationManager(IConfigurationNode node)
    {
        this.node = node;
    }

    @Override
    public synchronized List<NamedConnection> getConfigurations()
    {
        return new ArrayList<>(load().values());
    }

    @Override
    public synchronized NamedConnection getConfiguration(String name)
    {
        return name == null ? null : load().get(name);
    }

    /**
     * A name must hold something other than white space.
     */
    @Override
    public boolean canSaveConfiguration(String name)
    {
        return name != null && !name.trim().isEmpty();
    }

    @Override
    public synchronized NamedConnection addConfiguration(String name, ConnectionInfo info)
    {
        if (!canSaveConfiguration(name) || info == null || load().containsKey(name))
        {
            return null;
        }
        NamedConnection connection = new NamedConnection(name, info);
        load().put(name, connection);
        save();
        return connection;
    }

    @Override
    public synchronized boolean updateConfiguration(String name, ConnectionInfo info)
    {
        if (info == null || !load().containsKey(name))
        {
            return false;
        }
        load().put(name, new NamedConnection(name, info));
        save();
        return true;
    }

    @Override
    public synchronized boolean canRemoveConfiguration(String name)
    {
        return load().containsKey(name);
    }

    @Override
    public synchronized void removeConfiguration(String name)
    {
        if (load().remove(name) != null)
        {
            save();
        }
    }

    private Map<String, NamedConnection> load()
    {
        if (connections != null)
        {
            return connections;
        }
        connections = new LinkedHashMap<>();
        if (!node.exists())
        {
            return connections;
        }
        Properties stored = new Properties();
        try (InputStream in = node.getInputStream())
        {
            stored.loadFromXML(in);
        }
        catch (IOException e)
        {
            Logger.getLogger(ConnectionConfigurationManager.class.getName()).log(Level.WARNING,
                "The saved connections could not be read", e);
            return connections;
        }
        for (int index = 0; stored.containsKey("connection." + index + ".name"); index++)
        {
            String prefix = "connection." + index + ".";
            String propertyPrefix = prefix + "property.";
            Properties properties = new Properties();
            for (String key : stored.stringPropertyNames())
            {
                if (key.startsWith(propertyPrefix))
                {
                    properties.setProperty(key.substring(propertyPrefix.length()), stored.getProperty(key));
                }
            }
            String driver = stored.getProperty(prefix + "driver");
            String name = stored.getProperty(prefix + "name");
            connections.put(name, new NamedConnection(name, new ConnectionInfo(stored.getProperty(prefix + "url"),
                driver == null || driver.isEmpty() ? null : driver, properties)));
        }
        return connections;
    }

    private void save()
    {
        Properties stored = new Properties();
        int index = 0;
        for (NamedConnection connection : connections.values())
        {
            String prefix = "connection." + index++ + ".";
            ConnectionInfo info = connection.getConnectionInfo();
            stored.setProperty(prefix + "name", connection.getName());
            stored.setProperty(prefix + "url", info.getUrl() == null ? "" : info.getUrl());
            stored.setProperty(prefix + "driver", info.getDriverClassName() == null ? "" : info.getDriverClassName());
            Properties properties = info.getProperties();
            for (String key : properties.stringPropertyNames())
            {
                if (!key.equalsIgnoreCase(PASSWORD))
                {
                    stored.setProperty(prefix + "property." + key, properties.getProperty(key));
                }
            }
        }
        try (OutputStream out = new FileOutputStream(node.getAsFile()))
        {
            stored.storeToXML(out, "Saved database connections");
        }
        catch (IOException e)
        {
            Logger.getLogger(ConnectionConfigurationManager.class.getName()).log(Level.WARNING,
                "The saved connections could not be written", e);
        }
    }
}
