// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.IConnectionFactory;

/**
 * A data source that reads a database through JDBC with an SQL query. It gives the connection
 * it reads through.
 */
public interface XJDBCDataSource extends ITwoDimensionalDataSource, IConnectionFactory
{
    String getSql();

    void setSql(String sql);

    ConnectionInfo getConnectionInfo();

    void setConnectionInfo(ConnectionInfo info);

    /**
     * @return the JDBC URL of the connection, or null
     */
    String getUrl();

    /**
     * @return the name of the saved connection the source uses, or null
     */
    String getConnectionName();

    void setConnectionName(String name);
}
