// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.api;

/**
 * A JDBC driver the application knows of.
 */
public interface XDriverInfo
{
    /**
     * @return the name shown to the user, such as "H2"
     */
    String getDriverName();

    /**
     * @return the driver's version, such as "2.3"
     */
    String getDriverVersion();

    /**
     * @return the driver's class name, which identifies the driver
     */
    String getDriver();

    /**
     * @return whether the driver can open the JDBC URL; false for null
     */
    boolean acceptsUrl(String url);
}
