// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.api;

import java.sql.SQLException;

/**
 * The JDBC driver class of a connection could not be loaded.
 */
public class DriverNotFoundException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public DriverNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
