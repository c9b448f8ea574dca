// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.core.iapi.document.ExpressionString;
import com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities;
import com.sytalin.engine.api.QModel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An SQL source. Its table is read from the database through JDBC when it is first asked for,
 * and again after a setting it depends on changes: for a table, the columns and primary key that
 * the database's metadata gives; for a query, the columns of its result.
 */
public class SQLAggregatedDataSource extends XSQLAggregatedDataSource
{
    private String label;
    private ConnectionInfo connectionInfo;
    private String connectionName;
    private boolean autoDiscoverJoins;
    private String catalog;
    private String schema;
    private String tableName;
    private String sql;
    private boolean maxRowsEnabled;
    private int maxRowsValue = 1000;
    private QModel model;

    private SQLAggregationMasterTable table;
    private boolean suppressed;
    private boolean changedWhileSuppressed;

    public SQLAggregatedDataSource(String label, ConnectionInfo connectionInfo)
    {
        this.label = label;
        this.connectionInfo = connectionInfo;
    }

    /**
     * @return the dialect of the database the connection's URL names
     */
    public ISQLDialect getDialect()
    {
        return DialectRegistry.cInstance.getDialect(connectionInfo == null ? null : connectionInfo.getUrl());
    }

    /**
     * @throws AggregatorRuntimeException when the database cannot be read
     */
    @Override
    public synchronized IAggregationTable getTable()
    {
        if (table == null)
        {
            table = readTable();
        }
        return table;
    }

    private SQLAggregationMasterTable readTable()
    {
        if (connectionInfo == null)
        {
            throw new AggregatorRuntimeException("The data source " + label + " has no database connection.");
        }
        if (tableName == null && (sql == null || sql.isBlank()))
        {
            throw new AggregatorRuntimeException("The data source " + label + " names neither a table nor a query.");
        }
        try (Connection connection = connect())
        {
            return tableName != null ? readTableColumns(connection) : readQueryColumns(connection);
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Connects with the connection's URL resolved against the model, leaving the held connection
     * information as it was given.
     */
    private Connection connect() throws SQLException
    {
        ConnectionInfo resolved = new ConnectionInfo(connectionInfo.getUrl(), connectionInfo.getDriverClassName(),
            connectionInfo.getProperties());
        ConnectionUtilities.resolveConnection(resolved, model);
        return resolved.connect();
    }

    private SQLAggregationMasterTable readTableColumns(Connection connection) throws SQLException
    {
        DatabaseMetaData meta = connection.getMetaData();
        SQLAggregationMasterTable read = new SQLAggregationMasterTable(this, tableName);
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        // The names are patterns to the metadata, so the first table of exactly this name decides
        // where the key is looked up.
        String foundCatalog = null;
        String foundSchema = null;
        String escape = meta.getSearchStringEscape();
        try (ResultSet columns = meta.getColumns(catalog, escapePattern(schema, escape),
            escapePattern(tableName, escape), null))
        {
            while (columns.next())
            {
                if (!tableName.equals(columns.getString("TABLE_NAME")))
                {
                    continue;
                }
                String columnCatalog = columns.getString("TABLE_CAT");
                String columnSchema = columns.getString("TABLE_SCHEM");
                if (names.isEmpty())
                {
                    foundCatalog = columnCatalog;
                    foundSchema = columnSchema;
                }
                else if (!Objects.equals(foundCatalog, columnCatalog) || !Objects.equals(foundSchema, columnSchema))
                {
                    continue;
                }
                names.add(columns.getString("COLUMN_NAME"));
                types.add(toDataType(columns.getInt("DATA_TYPE")));
            }
        }
        if (names.isEmpty())
        {
            throw new AggregatorRuntimeException("The table " + tableName + " was not found in the database.");
        }
        TreeMap<Short, String> keyColumns = new TreeMap<>();
        try (ResultSet keys = meta.getPrimaryKeys(foundCatalog, foundSchema, tableName))
        {
            while (keys.next())
            {
                keyColumns.put(keys.getShort("KEY_SEQ"), keys.getString("COLUMN_NAME"));
            }
        }
        boolean singleKey = keyColumns.size() == 1;
        for (int i = 0; i < names.size(); i++)
        {
            read.addColumn(names.get(i), types.get(i), singleKey && keyColumns.containsValue(names.get(i)));
        }
        if (keyColumns.size() > 1)
        {
            read.addMultipleKey(new ArrayList<>(keyColumns.values()));
        }
        return read;
    }

    /**
     * Runs the query for at most one row, for the columns of its result.
     */
    private SQLAggregationMasterTable readQueryColumns(Connection connection) throws SQLException
    {
        String query = model == null ? sql
            : ExpressionString.resolveExpressions(sql, model.getDummyTable(), model.getEnvironment());
        SQLAggregationMasterTable read = new SQLAggregationMasterTable(this, null);
        try (Statement statement = connection.createStatement())
        {
            statement.setMaxRows(1);
            try (ResultSet result = statement.executeQuery(query))
            {
                ResultSetMetaData meta = result.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
                    read.addColumn(meta.getColumnLabel(i), toDataType(meta.getColumnType(i)), false);
                }
            }
        }
        return read;
    }

    private static String escapePattern(String name, String escape)
    {
        if (name == null || escape == null || escape.isEmpty())
        {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    private static DataType toDataType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return DataType.Integer;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.Double;
            case Types.DATE:
                return DataType.Date;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateTime;
            case Types.BIT:
            case Types.BOOLEAN:
                return DataType.Boolean;
            default:
                return DataType.String;
        }
    }

    /**
     * A setting the table is read with changed: the table is read again when next asked for,
     * unless changes are held back.
     */
    private synchronized void tableChanged()
    {
        if (suppressed)
        {
            changedWhileSuppressed = true;
        }
        else
        {
            table = null;
        }
    }

    @Override
    public synchronized void setSuppressNotification(boolean suppress, boolean discard)
    {
        this.suppressed = suppress;
        if (!suppress)
        {
            if (changedWhileSuppressed && !discard)
            {
                table = null;
            }
            changedWhileSuppressed = false;
        }
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    @Override
    public void setConnectionInfo(ConnectionInfo connectionInfo)
    {
        if (!Objects.equals(this.connectionInfo, connectionInfo))
        {
            this.connectionInfo = connectionInfo;
            tableChanged();
        }
    }

    @Override
    public String getConnectionName()
    {
        return connectionName;
    }

    @Override
    public void setConnectionName(String connectionName)
    {
        this.connectionName = connectionName;
    }

    @Override
    public boolean isAutoDiscoverJoins()
    {
        return autoDiscoverJoins;
    }

    @Override
    public void setAutoDiscoverJoins(boolean autoDiscoverJoins)
    {
        this.autoDiscoverJoins = autoDiscoverJoins;
    }

    @Override
    public String getCatalog()
    {
        return catalog;
    }

    @Override
    public void setCatalog(String catalog)
    {
        if (!Objects.equals(this.catalog, catalog))
        {
            this.catalog = catalog;
            tableChanged();
        }
    }

    @Override
    public String getSchema()
    {
        return schema;
    }

    @Override
    public void setSchema(String schema)
    {
        if (!Objects.equals(this.schema, schema))
        {
            this.schema = schema;
            tableChanged();
        }
    }

    @Override
    public String getTableName()
    {
        return tableName;
    }

    @Override
    public void setTable(String table)
    {
        if (!Objects.equals(this.tableName, table))
        {
            this.tableName = table;
            if (table != null)
            {
                this.sql = null;
            }
            tableChanged();
        }
    }

    @Override
    public String getSQL()
    {
        return sql;
    }

    @Override
    public void setSQL(String sql)
    {
        if (!Objects.equals(this.sql, sql))
        {
            this.sql = sql;
            if (sql != null && !sql.isEmpty())
            {
                this.tableName = null;
            }
            tableChanged();
        }
    }

    @Override
    public List<String> getTableNames()
    {
        return tableName == null ? List.of() : List.of(tableName);
    }

    /**
     * A URL the registry knows no dialect of counts as unknown syntax.
     */
    @Override
    public boolean hasUnknownLimitSyntax()
    {
        return getDialect().getLimitSyntax() == ISQLDialect.LimitSyntax.UNSUPPORTED;
    }

    /**
     * Rows are limited only when a table is read, in a database whose limit syntax is known.
     */
    @Override
    public boolean canSetMaxRows()
    {
        return tableName != null && !hasUnknownLimitSyntax();
    }

    @Override
    public boolean isMaxRowsEnabled()
    {
        return maxRowsEnabled;
    }

    @Override
    public void setMaxRowsEnabled(boolean maxRowsEnabled)
    {
        this.maxRowsEnabled = maxRowsEnabled;
    }

    @Override
    public int getMaxRowsValue()
    {
        return maxRowsValue;
    }

    /**
     * A limit below one row is ignored and the limit kept.
     */
    @Override
    public void setMaxRowsValue(int maxRowsValue)
    {
        if (maxRowsValue > 0)
        {
            this.maxRowsValue = maxRowsValue;
        }
    }

    /**
     * Expressions in the query and the connection's URL are resolved against the model.
     */
    @Override
    public void setModel(QModel model)
    {
        if (this.model != model)
        {
            this.model = model;
            tableChanged();
        }
    }

    @Override
    public String toString()
    {
        return label + " (" + (tableName != null ? tableName : sql) + ")";
    }
}
