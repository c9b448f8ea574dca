// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;

/**
 * A data source that reads a database through JDBC with an SQL query.
 */
public interface XJDBCDataSource extends ITwoDimensionalDataSource
{
    String getSql();

    void setSql(String sql);

    ConnectionInfo getConnectionInfo();

    void setConnectionInfo(ConnectionInfo info);

    /**
     * @return the name of the saved connection the source uses, or null
     */
    String getConnectionName();

    void setConnectionName(String name);
}
