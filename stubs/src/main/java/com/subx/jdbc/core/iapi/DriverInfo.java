// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.iapi;

import com.subx.jdbc.core.api.DriverNotFoundException;
import com.subx.jdbc.core.api.XDriverInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A JDBC driver: its class, and the jar files it is loaded from when it is not on the class path.
 * Two infos for the same driver class are equal.
 */
public class DriverInfo implements XDriverInfo
{
    private final String name;
    private final String version;
    private final String className;
    private final List<File> jarFiles;
    private Driver driver;

    /**
     * @param jarFiles the jar files holding the driver; empty when it is on the class path
     */
    public DriverInfo(String name, String version, String className, List<File> jarFiles)
    {
        this.name = name == null || name.isEmpty() ? className : name;
        this.version = version == null ? "" : version;
        this.className = Objects.requireNonNull(className, "className");
        this.jarFiles = jarFiles == null ? List.of() : List.copyOf(jarFiles);
    }

    /**
     * A driver on the class path, described from a loaded instance.
     */
    public DriverInfo(String name, Driver driver)
    {
        this(name, driver.getMajorVersion() + "." + driver.getMinorVersion(), driver.getClass().getName(), null);
        this.driver = driver;
    }

    @Override
    public String getDriverName()
    {
        return name;
    }

    @Override
    public String getDriverVersion()
    {
        return version;
    }

    @Override
    public String getDriver()
    {
        return className;
    }

    public List<File> getJarFiles()
    {
        return Collections.unmodifiableList(jarFiles);
    }

    @Override
    public boolean acceptsUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        try
        {
            return getDriverInstance().acceptsURL(url);
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * @return an instance of the driver, loaded from the jar files when there are any
     * @throws DriverNotFoundException when the class cannot be loaded or is not a driver
     */
    public synchronized Driver getDriverInstance() throws DriverNotFoundException
    {
        if (driver == null)
        {
            try
            {
                ClassLoader loader = DriverInfo.class.getClassLoader();
                if (!jarFiles.isEmpty())
                {
                    List<URL> urls = new ArrayList<>();
                    for (File jar : jarFiles)
                    {
                        urls.add(jar.toURI().toURL());
                    }
                    loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
                }
                Class<?> type = Class.forName(className, true, loader);
                driver = (Driver)type.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | ClassCastException | LinkageError | MalformedURLException e)
            {
                throw new DriverNotFoundException("The database driver " + className + " could not be loaded.", e);
            }
        }
        return driver;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DriverInfo && className.equals(((DriverInfo)other).className);
    }

    @Override
    public int hashCode()
    {
        return className.hashCode();
    }

    @Override
    public String toString()
    {
        return name + " (" + version + ")";
    }
}
