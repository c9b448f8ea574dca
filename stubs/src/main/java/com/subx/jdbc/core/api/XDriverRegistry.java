// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.api;

import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;
import com.subx.jdbc.core.iapi.DriverInfo;
import com.subx.jdbc.ui.iapi.XURLSpecification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JDBC drivers the application knows: those found on the class path (such as H2) and those
 * the user added from jar files. The user's drivers are kept in the user's configuration, in
 * jdbc/drivers.xml; commit() writes them.
 */
public class XDriverRegistry
{
    public static final XDriverRegistry cInstance = new XDriverRegistry();

    private static final String NAMESPACE = "jdbc";
    private static final String FILE_NAME = "drivers.xml";

    private final Map<String, DriverInfo> classPathDrivers = new LinkedHashMap<>();
    private final Map<String, DriverInfo> userDrivers = new LinkedHashMap<>();
    private boolean loaded;

    protected XDriverRegistry()
    {
    }

    /**
     * @return the class path drivers, then the user's drivers that are not on the class path
     */
    public synchronized List<DriverInfo> getDrivers()
    {
        load();
        Map<String, DriverInfo> all = new LinkedHashMap<>(classPathDrivers);
        userDrivers.forEach(all::putIfAbsent);
        return new ArrayList<>(all.values());
    }

    /**
     * @return the driver with the class name, or null
     */
    public synchronized DriverInfo findDriver(String className)
    {
        if (className == null)
        {
            return null;
        }
        load();
        DriverInfo driver = classPathDrivers.get(className);
        return driver != null ? driver : userDrivers.get(className);
    }

    /**
     * @return the first driver that accepts the URL, or null
     */
    public synchronized DriverInfo findDriverForUrl(String url)
    {
        for (DriverInfo driver : getDrivers())
        {
            if (driver.acceptsUrl(url))
            {
                return driver;
            }
        }
        return null;
    }

    /**
     * Adds a driver, replacing one with the same class. Drivers of the user scope are written to
     * the user's configuration by commit().
     */
    public synchronized void addDriver(DriverInfo driver, ConfigurationScope scope)
    {
        load();
        userDrivers.put(driver.getDriver(), driver);
    }

    /**
     * Removes a driver the user added; class path drivers stay.
     */
    public synchronized void removeDriver(DriverInfo driver)
    {
        load();
        userDrivers.remove(driver.getDriver());
    }

    /**
     * @return whether the driver was added by the user
     */
    public synchronized boolean isUserDriver(DriverInfo driver)
    {
        load();
        return userDrivers.containsKey(driver.getDriver());
    }

    /**
     * Writes the user's drivers to the user's configuration.
     */
    public synchronized void commit()
    {
        load();
        Properties properties = new Properties();
        int index = 0;
        for (DriverInfo driver : userDrivers.values())
        {
            String prefix = "driver." + index++ + ".";
            properties.setProperty(prefix + "name", driver.getDriverName());
            properties.setProperty(prefix + "version", driver.getDriverVersion());
            properties.setProperty(prefix + "class", driver.getDriver());
            StringBuilder jars = new StringBuilder();
            for (File jar : driver.getJarFiles())
            {
                if (jars.length() > 0)
                {
                    jars.append(File.pathSeparatorChar);
                }
                jars.append(jar.getPath());
            }
            properties.setProperty(prefix + "jars", jars.toString());
        }
        IConfigurationNode node = IConfiguration.create().getUserConfigurationNode(NAMESPACE, FILE_NAME);
        try (OutputStream out = new FileOutputStream(node.getAsFile()))
        {
            properties.storeToXML(out, "JDBC drivers added by the user");
        }
        catch (IOException e)
        {
            Logger.getLogger(XDriverRegistry.class.getName()).log(Level.WARNING, "The JDBC drivers could not be saved", e);
        }
    }

    private void load()
    {
        if (loaded)
        {
            return;
        }
        loaded = true;
        Iterator<Driver> drivers = ServiceLoader.load(Driver.class, XDriverRegistry.class.getClassLoader()).iterator();
        while (true)
        {
            try
            {
                if (!drivers.hasNext())
                {
                    break;
                }
                Driver driver = drivers.next();
                String className = driver.getClass().getName();
                classPathDrivers.put(className, new DriverInfo(XURLSpecification.Util.getDriverName(className), driver));
            }
            catch (ServiceConfigurationError e)
            {
                Logger.getLogger(XDriverRegistry.class.getName()).log(Level.FINE, "A JDBC driver could not be loaded", e);
            }
        }
        IConfigurationNode node = IConfiguration.create().getUserConfigurationNode(NAMESPACE, FILE_NAME);
        if (!node.exists())
        {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = node.getInputStream())
        {
            properties.loadFromXML(in);
        }
        catch (IOException e)
        {
            Logger.getLogger(XDriverRegistry.class.getName()).log(Level.WARNING, "The JDBC drivers could not be read", e);
            return;
        }
        for (int index = 0; properties.containsKey("driver." + index + ".class"); index++)
        {
            String prefix = "driver." + index + ".";
            List<File> jars = new ArrayList<>();
            for (String path : properties.getProperty(prefix + "jars", "").split(File.pathSeparator))
            {
                if (!path.isEmpty())
                {
                    jars.add(new File(path));
                }
            }
            DriverInfo driver = new DriverInfo(properties.getProperty(prefix + "name"),
                properties.getProperty(prefix + "version"), properties.getProperty(prefix + "class"), jars);
            userDrivers.put(driver.getDriver(), driver);
        }
    }
}
