// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.auth.AuthInfo;
import com.subx.general.data.core.api.auth.IAuthInfoManager;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.ISQLDialect.LimitSyntax;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.iapi.sql.XInternalSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.RowReader;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.core.iapi.document.ExpressionString;
import com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities;
import com.sytalin.engine.api.QModel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * An SQL source. Its table is read from the database through JDBC when it is first asked for,
 * and again after a setting it depends on changes: for a table, the columns and primary key that
 * the database's metadata gives, with the tables its foreign keys refer to joined when joins are
 * discovered; for a query, the columns of its result.
 */
public class SQLAggregatedDataSource extends XInternalSQLAggregatedDataSource implements RowReader
{
    private String label;
    private ConnectionInfo connectionInfo;
    private String connectionName;
    private boolean autoDiscoverJoins;
    private String catalog;
    private String schema;
    private String tableName;
    /**
     * The root tables of a source saved when a source could read several unrelated tables: the
     * first is the table it reads, and each matrix on it has one of them as its root table. Empty
     * for a source of one table.
     */
    private List<String> rootTableNames = List.of();
    private String sql;
    private boolean maxRowsEnabled;
    private int maxRowsValue = 1000;
    private QModel model;
    private volatile String identifierQuote;

    private SQLAggregationMasterTable table;
    /** The table before a refresh, whose joins and calculated fields the next reading gets. */
    private SQLAggregationMasterTable refreshed;
    private boolean suppressed;
    private boolean changedWhileSuppressed;
    /**
     * The settings when the present hold began. The settings made during a hold are one change of
     * the open transaction, so that undo or a rollback gives the source its settings back.
     */
    private SQLAggregatedDataSource settingsBeforeHold;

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
        if (tableName == null && (sql == null || sql.isBlank()))
        {
            throw new AggregatorRuntimeException("The data source " + label + " names neither a table nor a query.");
        }
        SQLAggregationMasterTable read = new SQLAggregationMasterTable(this, tableName);
        readColumns(read);
        if (refreshed != null && Objects.equals(refreshed.getTableName(), tableName))
        {
            read.copyStructure(refreshed);
        }
        else if (autoDiscoverJoins && tableName != null)
        {
            joinForeignKeys(read);
        }
        refreshed = null;
        return read;
    }

    /**
     * Joins to the root table each table that one of its foreign keys refers to, on the key's
     * columns, as the database's metadata gives them. A key of several columns, or one whose table
     * cannot be read, is left out, as a join is on one column of each table.
     */
    private void joinForeignKeys(SQLAggregationMasterTable read)
    {
        Map<String, List<String>> keys = new LinkedHashMap<>();
        try (Connection connection = connect();
            ResultSet imported = connection.getMetaData().getImportedKeys(catalog, schema, tableName))
        {
            while (imported.next())
            {
                String referenced = imported.getString("PKTABLE_NAME");
                keys.computeIfAbsent(referenced + " " + imported.getString("FK_NAME"), key -> new ArrayList<>())
                    .addAll(List.of(imported.getString("FKCOLUMN_NAME"), referenced, imported.getString("PKCOLUMN_NAME")));
            }
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
        for (List<String> key : keys.values())
        {
            try
            {
                if (key.size() == 3)
                {
                    read.addJoin(key.get(0), key.get(1), key.get(2));
                }
            }
            catch (AggregatorRuntimeException e)
            {
                // The referenced table cannot be read as the source names tables: the join is left out.
            }
        }
    }

    /**
     * @return the root table, read when first asked for
     */
    synchronized SQLAggregationMasterTable getMasterTable()
    {
        return (SQLAggregationMasterTable)getTable();
    }

    /**
     * Reads the columns of a table from the database into it: those of the named table, or of the
     * query's result for a query.
     *
     * @throws AggregatorRuntimeException when the database cannot be read
     */
    void readColumns(SQLAggregationTable table)
    {
        if (connectionInfo == null)
        {
            throw new AggregatorRuntimeException("The data source " + label + " has no database connection.");
        }
        try (Connection connection = connect())
        {
            if (table.getTableName() != null)
            {
                readTableColumns(connection, table);
            }
            else
            {
                readQueryColumns(connection, table);
            }
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Connects with the connection's URL resolved against the model, leaving the held connection
     * information as it was given, and with the credentials that worked for the URL this session.
     */
    private Connection connect() throws SQLException
    {
        ConnectionInfo resolved = new ConnectionInfo(connectionInfo.getUrl(), connectionInfo.getDriverClassName(),
            connectionInfo.getProperties());
        ConnectionUtilities.resolveConnection(resolved, model);
        Properties properties = resolved.getProperties();
        AuthInfo remembered = IAuthInfoManager.getInstance().getAuthInfo(connectionInfo.getUrl());
        if (remembered != null && remembered.getUser() != null)
        {
            properties.setProperty("user", remembered.getUser());
        }
        if (remembered != null && remembered.getPassword() != null)
        {
            properties.setProperty("password", remembered.getPassword());
        }
        Connection connection = resolved.connect(properties);
        if (identifierQuote == null)
        {
            String quote = connection.getMetaData().getIdentifierQuoteString();
            identifierQuote = quote == null || quote.isBlank() ? "\"" : quote;
        }
        return connection;
    }

    private void readTableColumns(Connection connection, SQLAggregationTable read) throws SQLException
    {
        DatabaseMetaData meta = connection.getMetaData();
        String tableName = read.getTableName();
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
                types.add(JDBCUtilities.toDataType(columns.getInt("DATA_TYPE")));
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
    }

    /**
     * Runs the query for at most one row, for the columns of its result.
     */
    private void readQueryColumns(Connection connection, SQLAggregationTable read) throws SQLException
    {
        String query = getResolvedSQL();
        try (Statement statement = connection.createStatement())
        {
            statement.setMaxRows(1);
            try (ResultSet result = statement.executeQuery(query))
            {
                ResultSetMetaData meta = result.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
                    read.addColumn(meta.getColumnLabel(i), JDBCUtilities.toDataType(meta.getColumnType(i)), false);
                }
            }
        }
    }

    /**
     * @return the query with the model's expressions in it resolved
     */
    String getResolvedSQL()
    {
        return model == null || sql == null ? sql
            : ExpressionString.resolveExpressions(sql, model.getDummyTable(), model.getEnvironment());
    }

    /**
     * @return the name quoted for SQL as the database quotes names
     */
    String quote(String name)
    {
        String quote = identifierQuote;
        if (quote == null)
        {
            quote = "\"";
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * @return the table's name quoted and prefixed with the source's catalog and schema
     */
    String qualify(String name)
    {
        StringBuilder qualified = new StringBuilder();
        if (catalog != null && !catalog.isEmpty())
        {
            qualified.append(quote(catalog)).append('.');
        }
        if (schema != null && !schema.isEmpty())
        {
            qualified.append(quote(schema)).append('.');
        }
        return qualified.append(quote(name)).toString();
    }

    /**
     * Reads the distinct values of the expressions over the table, in the database's order. The
     * values of several expressions are joined by ", " into one text per row.
     *
     * @throws AggregatorRuntimeException when the database cannot be read
     */
    List<Object> readDistinctValues(SQLAggregationTable table, List<String> expressions)
    {
        String query = "SELECT DISTINCT " + String.join(", ", expressions) + " FROM " + table.getFromClause();
        List<Object> values = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(query))
        {
            while (result.next())
            {
                if (expressions.size() == 1)
                {
                    Object value = result.getObject(1);
                    if (value != null)
                    {
                        values.add(value);
                    }
                }
                else
                {
                    List<String> parts = new ArrayList<>();
                    for (int i = 1; i <= expressions.size(); i++)
                    {
                        parts.add(String.valueOf(result.getObject(i)));
                    }
                    values.add(String.join(", ", parts));
                }
            }
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
        return values;
    }

    /**
     * Runs the query of the root table for the fields' values, at most as many rows as the row
     * limit when it is on; the limit goes into the query in the database's syntax, as a parameter.
     *
     * The root table is read with the tables joined to it, each with its calculated fields.
     *
     * @param fields fields of the root table or of a table joined to it: columns, keys of several
     *        columns (as their values joined by ", ") and calculated fields; a row field gives the
     *        row number
     * @throws AggregatorRuntimeException when the database cannot be read or a field is of
     *         another table
     */
    @Override
    public List<Object[]> readRows(List<? extends IAggregationField> fields)
    {
        return readRows(fields, null);
    }

    /**
     * Runs the query of the root table as {@link #readRows(List)} does, for the rows that meet the
     * condition.
     *
     * @param where the condition of the query's WHERE clause as the user wrote it in SQL, without
     *        parameters; null or blank for every row
     */
    public List<Object[]> readRows(List<? extends IAggregationField> fields, String where)
    {
        SQLAggregationMasterTable master = getMasterTable();
        Map<SQLAggregationTable, String> aliases = new HashMap<>();
        String from = master.getQueryFromClause(aliases);
        List<String> expressions = new ArrayList<>();
        int[] firstColumn = new int[fields.size()];
        int[] columnCount = new int[fields.size()];
        for (int i = 0; i < fields.size(); i++)
        {
            List<String> fieldExpressions = getExpressions(master, aliases, fields.get(i));
            firstColumn[i] = expressions.size() + 1;
            columnCount[i] = fieldExpressions.size();
            expressions.addAll(fieldExpressions);
        }
        if (expressions.isEmpty())
        {
            expressions.add("1");
        }
        boolean limited = maxRowsEnabled && canSetMaxRows();
        LimitSyntax syntax = limited ? getDialect().getLimitSyntax() : LimitSyntax.UNSUPPORTED;
        String query = "SELECT " + (syntax == LimitSyntax.TOP ? "TOP (?) " : "") + String.join(", ", expressions)
            + " FROM " + from + (where == null || where.isBlank() ? (syntax == LimitSyntax.ROWNUM ? " WHERE ROWNUM <= ?" : "")
                : " WHERE (" + where + ")" + (syntax == LimitSyntax.ROWNUM ? " AND ROWNUM <= ?" : ""))
            + (syntax == LimitSyntax.LIMIT ? " LIMIT ?" : syntax == LimitSyntax.FETCH_FIRST ? " FETCH FIRST ? ROWS ONLY" : "");
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(query))
        {
            if (limited)
            {
                statement.setMaxRows(maxRowsValue);
                if (syntax != LimitSyntax.UNSUPPORTED)
                {
                    statement.setInt(1, maxRowsValue);
                }
            }
            try (ResultSet result = statement.executeQuery())
            {
                while (result.next())
                {
                    Object[] row = new Object[fields.size()];
                    for (int i = 0; i < row.length; i++)
                    {
                        row[i] = readValue(result, fields.get(i), firstColumn[i], columnCount[i], rows.size() + 1);
                    }
                    rows.add(row);
                }
            }
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
        return rows;
    }

    /**
     * @return the expressions of the query that give the field's value; none for a row field
     */
    private List<String> getExpressions(SQLAggregationMasterTable master, Map<SQLAggregationTable, String> aliases,
        IAggregationField field)
    {
        if (field instanceof IAggregationRowField)
        {
            return List.of();
        }
        IAggregationField own = findField(master, field);
        if (own == null)
        {
            throw new AggregatorRuntimeException("The field " + field.getLabel() + " is not a field of the table "
                + master.getLabel() + " of " + label + " or of a table joined to it.");
        }
        String alias = quote(aliases.get((SQLAggregationTable)own.getTable())) + ".";
        if (own instanceof SQLMultiplePrimaryKeyField)
        {
            List<String> columns = new ArrayList<>();
            for (String column : ((SQLMultiplePrimaryKeyField)own).getColumnNames())
            {
                columns.add(alias + quote(column));
            }
            return columns;
        }
        return List.of(alias + quote(own.getName()));
    }

    /**
     * A field of a joined table is looked up in the table that stands for its join now; any other
     * field in the root table.
     *
     * @return the field of the same name of the root table or of a table joined to it, or null
     */
    @Override
    public IAggregationField findField(IAggregationTable table, IAggregationField field)
    {
        SQLAggregationMasterTable master = getMasterTable();
        if (field instanceof IAggregationRowField)
        {
            return master.getRowField();
        }
        SQLAggregationTable own = field.getTable() instanceof XSQLAggregationJoinTable
            ? master.findTable((XSQLAggregationJoinTable)field.getTable()) : master;
        return own == null ? null : own.getField(field.getName());
    }

    private static Object readValue(ResultSet result, IAggregationField field, int firstColumn, int columnCount,
        int rowNumber) throws SQLException
    {
        if (field instanceof IAggregationRowField)
        {
            return rowNumber;
        }
        if (columnCount == 1)
        {
            return result.getObject(firstColumn);
        }
        List<String> parts = new ArrayList<>();
        for (int column = firstColumn; column < firstColumn + columnCount; column++)
        {
            parts.add(String.valueOf(result.getObject(column)));
        }
        return String.join(", ", parts);
    }

    /**
     * @return the number of rows of the table joined with the tables joined to it, at most the row
     *         limit when it is on
     * @throws AggregatorRuntimeException when the database cannot be read
     */
    int countRows(SQLAggregationTable table)
    {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table.getQueryFromClause(new HashMap<>())))
        {
            int rows = result.next() ? result.getInt(1) : 0;
            return maxRowsEnabled && canSetMaxRows() ? Math.min(rows, maxRowsValue) : rows;
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Runs the expression over the table for no row.
     *
     * @return the type of its result
     * @throws SQLException when the database rejects it
     */
    DataType checkExpression(SQLAggregationTable table, String expression) throws SQLException
    {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery("SELECT (" + expression + ") FROM " + table.getFromClause()
                + " WHERE 1 = 0"))
        {
            return JDBCUtilities.toDataType(result.getMetaData().getColumnType(1));
        }
    }

    /**
     * Tells the listeners that a table got or lost a join or a calculated field.
     */
    void fireTableChanged(XSQLAggregationTable table)
    {
        for (XSQLAggregatedDataSource.Listener listener : getListeners(XSQLAggregatedDataSource.Listener.class))
        {
            listener.dataSourceTableChanged(this, table);
        }
        fireDidChange();
    }

    private void fireDidChange()
    {
        for (IAggregatedDataSource.Listener listener : getListeners(IAggregatedDataSource.Listener.class))
        {
            listener.dataSourceDidChange(this);
        }
    }

    /**
     * The catalog and schema are the source's, or the connection's when the source names none;
     * a database without catalogs or schemas has placeholders.
     */
    @Override
    public synchronized DatabaseSchema getDatabaseSchema()
    {
        if (connectionInfo == null)
        {
            throw new AggregatorRuntimeException("The data source " + label + " has no database connection.");
        }
        try
        {
            Connection connection = connect();
            String connectionCatalog = connection.getCatalog();
            String connectionSchema = connection.getSchema();
            Database database = new Database(context -> connect(), connection.getMetaData(), false);
            DatabaseCatalog databaseCatalog = findOrFirst(database.getChildren(), database.findChild(
                catalog != null ? catalog : connectionCatalog == null ? DatabaseCatalog.NO_CATALOG : connectionCatalog));
            if (databaseCatalog == null)
            {
                throw new AggregatorRuntimeException("The database of " + label + " has no catalog.");
            }
            DatabaseSchema databaseSchema = findOrFirst(databaseCatalog.getChildren(), databaseCatalog.findChild(
                schema != null ? schema : connectionSchema == null ? DatabaseSchema.NO_SCHEMA : connectionSchema));
            if (databaseSchema == null)
            {
                throw new AggregatorRuntimeException("The database of " + label + " has no schema.");
            }
            return databaseSchema;
        }
        catch (SQLException e)
        {
            throw new AggregatorRuntimeException(e.getMessage(), e);
        }
    }

    private static <T> T findOrFirst(List<T> all, T found)
    {
        return found != null ? found : all.isEmpty() ? null : all.get(0);
    }

    /**
     * A source reads one root table, so it splits only when it names several.
     *
     * @return a source per root table by the table's name, or null when there is one root table
     */
    public Map<String, SQLAggregatedDataSource> splitTables()
    {
        List<String> names = getTableNames();
        if (names.size() <= 1)
        {
            return null;
        }
        Map<String, SQLAggregatedDataSource> split = new LinkedHashMap<>();
        for (String name : names)
        {
            SQLAggregatedDataSource source = clone();
            source.rootTableNames = List.of();
            source.setTable(name);
            split.put(name, source);
        }
        return split;
    }

    /**
     * Makes the source one of several root tables, as a source saved so reads back; it reads the
     * first of them.
     */
    public void setRootTableNames(List<String> names)
    {
        synchronized (this)
        {
            rootTableNames = names.size() > 1 ? List.copyOf(names) : List.of();
        }
        setTable(names.isEmpty() ? null : names.get(0));
    }

    /**
     * @return the root table of the name, read from the database, or the source's table for its
     *         own name
     * @throws AggregatorRuntimeException when the database cannot be read
     */
    public IAggregationTable getRootTable(String name)
    {
        if (Objects.equals(name, tableName))
        {
            return getTable();
        }
        SQLAggregationMasterTable root = new SQLAggregationMasterTable(this, name);
        readColumns(root);
        return root;
    }

    @Override
    public List<NameValuePair> getDescription()
    {
        List<NameValuePair> description = new ArrayList<>();
        description.add(new NameValuePair("Connection", connectionName != null ? connectionName : getUrl()));
        if (catalog != null)
        {
            description.add(new NameValuePair("Catalog", catalog));
        }
        if (schema != null)
        {
            description.add(new NameValuePair("Schema", schema));
        }
        if (tableName != null)
        {
            description.add(new NameValuePair("Table", tableName));
        }
        else
        {
            description.add(new NameValuePair("Query", sql));
        }
        return description;
    }

    /**
     * The database can be read again at any time.
     */
    @Override
    public boolean canRefresh()
    {
        return connectionInfo != null;
    }

    @Override
    public boolean canExport()
    {
        return true;
    }

    /**
     * Reading runs to its end; it cannot be cancelled.
     */
    @Override
    public boolean isCancelable()
    {
        return false;
    }

    /**
     * The table is read again when next asked for, with the joins and calculated fields it had, and
     * the listeners are told.
     */
    @Override
    public void refresh()
    {
        synchronized (this)
        {
            refreshed = table != null ? table : refreshed;
            table = null;
        }
        for (IAggregatedDataSource.Listener listener : getListeners(IAggregatedDataSource.Listener.class))
        {
            listener.dataDidRefresh(this);
        }
    }

    /**
     * The copy has the same settings and reads its table anew.
     */
    @Override
    public synchronized SQLAggregatedDataSource clone()
    {
        SQLAggregatedDataSource copy = new SQLAggregatedDataSource(label, connectionInfo);
        copy.connectionName = connectionName;
        copy.autoDiscoverJoins = autoDiscoverJoins;
        copy.catalog = catalog;
        copy.schema = schema;
        copy.tableName = tableName;
        copy.rootTableNames = rootTableNames;
        copy.sql = sql;
        copy.maxRowsEnabled = maxRowsEnabled;
        copy.maxRowsValue = maxRowsValue;
        copy.model = model;
        return copy;
    }

    private static String escapePattern(String name, String escape)
    {
        if (name == null || escape == null || escape.isEmpty())
        {
            return name;
        }
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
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
            fireDidChange();
        }
    }

    /**
     * The rows read change but the table does not: the listeners are told, unless changes are
     * held back.
     */
    private void rowLimitChanged()
    {
        synchronized (this)
        {
            if (suppressed)
            {
                changedWhileSuppressed = true;
                return;
            }
        }
        fireDidChange();
    }

    /**
     * Ending a hold, the settings made meanwhile take effect; the listeners are told of them at
     * the end of the first hold that asks for it.
     */
    @Override
    public synchronized void setSuppressNotification(boolean suppress, boolean notify)
    {
        if (suppress && !suppressed)
        {
            settingsBeforeHold = clone();
        }
        this.suppressed = suppress;
        if (!suppress && changedWhileSuppressed)
        {
            table = null;
            SQLAggregatedDataSource before = settingsBeforeHold;
            SQLAggregatedDataSource after = clone();
            settingsBeforeHold = null;
            if (before != null)
            {
                new Change()
                {
                    private boolean posting = true;

                    @Override
                    public void apply()
                    {
                        if (!posting)
                        {
                            takeSettings(after);
                        }
                        posting = false;
                    }

                    @Override
                    public void revert()
                    {
                        takeSettings(before);
                    }
                }.post();
            }
            if (notify)
            {
                changedWhileSuppressed = false;
                fireDidChange();
            }
        }
    }

    /**
     * Takes the settings of the copy; the table is read again when next asked for, and the
     * listeners are told.
     */
    private void takeSettings(SQLAggregatedDataSource settings)
    {
        synchronized (this)
        {
            label = settings.label;
            connectionInfo = settings.connectionInfo;
            connectionName = settings.connectionName;
            autoDiscoverJoins = settings.autoDiscoverJoins;
            catalog = settings.catalog;
            schema = settings.schema;
            tableName = settings.tableName;
            rootTableNames = settings.rootTableNames;
            sql = settings.sql;
            maxRowsEnabled = settings.maxRowsEnabled;
            maxRowsValue = settings.maxRowsValue;
            table = null;
        }
        fireDidChange();
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String label)
    {
        if (!Objects.equals(this.label, label))
        {
            this.label = label;
            fireDidChange();
        }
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
        if (this.autoDiscoverJoins != autoDiscoverJoins)
        {
            this.autoDiscoverJoins = autoDiscoverJoins;
            tableChanged();
        }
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
    public synchronized List<String> getTableNames()
    {
        return !rootTableNames.isEmpty() ? rootTableNames : tableName == null ? List.of() : List.of(tableName);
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

    /**
     * The listeners are told of a change, as the rows read change with it.
     */
    @Override
    public void setMaxRowsEnabled(boolean maxRowsEnabled)
    {
        if (this.maxRowsEnabled != maxRowsEnabled)
        {
            this.maxRowsEnabled = maxRowsEnabled;
            rowLimitChanged();
        }
    }

    @Override
    public int getMaxRowsValue()
    {
        return maxRowsValue;
    }

    /**
     * A limit below one row is ignored and the limit kept; the listeners are told of a change.
     */
    @Override
    public void setMaxRowsValue(int maxRowsValue)
    {
        if (maxRowsValue > 0 && this.maxRowsValue != maxRowsValue)
        {
            this.maxRowsValue = maxRowsValue;
            rowLimitChanged();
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
