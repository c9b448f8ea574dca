// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.core.api;

import com.subx.general.data.core.api.auth.IAuthInfoContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives an open connection to a database, such as the one a JDBC data source reads.
 */
public interface IConnectionFactory
{
    /**
     * @param context asked for credentials when they are needed; may be null
     * @return an open connection
     */
    Connection getConnection(IAuthInfoContext context) throws SQLException;
}
