// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.jdbc;

import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.api.jdbc.SQLValidationException;
import com.subx.general.data.core.iapi.TwoDimensionalData;
import com.subx.jdbc.core.api.ConnectionInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A data source whose rows are the results of an SQL query. Subclasses say how the results are
 * got (getResults); this class reads them into two-dimensional data.
 */
public abstract class JDBC2DDataSource extends AbstractJDBCDataSource
{
    private static final String SQL_KEY = "sql";
    private static final String VALIDATE_SQL_KEY = "validate-sql";

    private final ITwoDimensionalDataSourceFactory<?> factory;
    protected String sql;
    protected Statement statement;
    protected ResultSet results;
    private boolean validateSQL = true;
    /**
     * The columns of the data last read, null until read.
     */
    private IField[] description;

    protected JDBC2DDataSource(ITwoDimensionalDataSourceFactory<?> factory)
    {
        this.factory = factory;
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return factory;
    }

    @Override
    public String getSql()
    {
        return sql;
    }

    @Override
    public void setSql(String sql)
    {
        if (!Objects.equals(this.sql, sql))
        {
            this.sql = sql;
            this.description = null;
            clear();
        }
    }

    @Override
    public void setConnectionInfo(ConnectionInfo info)
    {
        if (!Objects.equals(getConnectionInfo(), info))
        {
            this.description = null;
            clear();
        }
        super.setConnectionInfo(info);
    }

    /**
     * @return whether SQL is checked (leniently) before it is run; kept in the configuration
     */
    public boolean shouldValidateSQL()
    {
        return validateSQL;
    }

    @Override
    public boolean canGetData()
    {
        return hasConnectionInformation() && sql != null;
    }

    /**
     * @return the results to read, or null when there is nothing to run
     */
    protected abstract ResultSet getResults(IAuthInfoContext context)
        throws SQLException, TwoDimensionalDataSourceException;

    /**
     * Runs a query on the statement, after the lenient SQL check when shouldValidateSQL is set.
     *
     * @throws OperationCanceledException when a CancelThread canceled the statement
     * @throws SQLValidationException when the SQL is refused by the check, or by the database as
     *         not valid (SQL state class 42: a syntax error or an unknown table or column); the
     *         database's exception is then the next exception
     */
    protected ResultSet executeQuery(IAuthInfoContext context, Statement statement, String sql)
        throws SQLException
    {
        if (shouldValidateSQL())
        {
            JDBCUtilities.sanitizeSQL(sql, false);
        }
        try
        {
            return statement.executeQuery(sql);
        }
        catch (SQLException e)
        {
            if (wasCanceled())
            {
                throw new OperationCanceledException();
            }
            if (e.getSQLState() != null && e.getSQLState().startsWith("42"))
            {
                SQLValidationException invalid = new SQLValidationException(e.getMessage());
                invalid.setNextException(e);
                throw invalid;
            }
            throw e;
        }
    }

    /**
     * Runs the query and reads all its rows. Column names are the result's column labels; the
     * column types follow the SQL types.
     */
    @Override
    public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException
    {
        try
        {
            ResultSet resultSet = getResults(context);
            TwoDimensionalData data = resultSet == null
                ? new TwoDimensionalData(List.of(), List.of(), List.of())
                : read(resultSet);
            this.description = data.getFields();
            return data;
        }
        catch (SQLException e)
        {
            throw new TwoDimensionalDataSourceException(e.getMessage(), e);
        }
        finally
        {
            clear();
        }
    }

    private static TwoDimensionalData read(ResultSet resultSet) throws SQLException
    {
        ResultSetMetaData meta = resultSet.getMetaData();
        int count = meta.getColumnCount();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        int[] sqlTypes = new int[count];
        for (int i = 0; i < count; i++)
        {
            names.add(meta.getColumnLabel(i + 1));
            sqlTypes[i] = meta.getColumnType(i + 1);
            types.add(JDBCUtilities.toDataType(sqlTypes[i]));
        }
        List<Object[]> rows = new ArrayList<>();
        while (resultSet.next())
        {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++)
            {
                row[i] = readValue(resultSet, i + 1, sqlTypes[i]);
            }
            rows.add(row);
        }
        return new TwoDimensionalData(names, types, rows);
    }

    /**
     * Integer columns give Integer values (Long for BIGINT), Double columns Double, Date and
     * DateTime columns java.util.Date values, Boolean columns Boolean, the rest String.
     */
    private static Object readValue(ResultSet resultSet, int column, int sqlType) throws SQLException
    {
        Object value;
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                value = resultSet.getInt(column);
                break;
            case Types.BIGINT:
                value = resultSet.getLong(column);
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                value = resultSet.getDouble(column);
                break;
            case Types.DATE:
                value = resultSet.getDate(column);
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                value = resultSet.getTime(column);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                value = resultSet.getTimestamp(column);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                value = resultSet.getBoolean(column);
                break;
            default:
                value = resultSet.getString(column);
                break;
        }
        return resultSet.wasNull() ? null : value;
    }

    /**
     * @return the columns of the data last read; reads the data when it has not been read yet,
     *         and is empty when it cannot be read
     */
    @Override
    public IField[] getDescription()
    {
        if (description == null && canGetData())
        {
            try
            {
                getData(null);
            }
            catch (TwoDimensionalDataSourceException e)
            {
                return new IField[0];
            }
        }
        return description == null ? new IField[0] : description.clone();
    }

    /**
     * Closes and drops the results, the statement and the connection, so that the next read runs
     * the query again.
     */
    protected void clear()
    {
        if (results != null)
        {
            try
            {
                results.close();
            }
            catch (SQLException e)
            {
                // Dropped all the same.
            }
            results = null;
        }
        if (statement != null)
        {
            try
            {
                statement.close();
            }
            catch (SQLException e)
            {
                // Dropped all the same.
            }
            statement = null;
        }
        closeConnection();
    }

    /**
     * Closes the results, the statement and the connection.
     */
    @Override
    public void shutdown()
    {
        clear();
    }

    @Override
    public void setConnectionName(String name)
    {
        ConnectionInfo old = getConnectionInfo();
        super.setConnectionName(name);
        if (!Objects.equals(old, getConnectionInfo()))
        {
            this.description = null;
            clear();
        }
    }

    /**
     * Reads the SQL, the connection name and the connection information.
     */
    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        clear();
        super.readConfiguration(config, context);
        this.sql = (String)config.get(SQL_KEY);
        this.validateSQL = config.get(VALIDATE_SQL_KEY) != Boolean.FALSE;
        this.description = null;
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.storeConfiguration(config, context);
        config.put(SQL_KEY, sql);
        if (!validateSQL)
        {
            config.put(VALIDATE_SQL_KEY, false);
        }
    }

    /**
     * @return a new source from the same factory with the same SQL and connection
     */
    @Override
    public JDBC2DDataSource copy(Object context)
    {
        JDBC2DDataSource copy = (JDBC2DDataSource)factory.create();
        copy.sql = sql;
        copy.connectionName = connectionName;
        copy.connectionInfo = connectionInfo;
        copy.validateSQL = validateSQL;
        return copy;
    }
}
