/*
 * Adapts a JDBC two-dimensional data source so that it can become an aggregated data source for a
 * model. It holds either a table, with catalog, schema, join discovery and a row limit, or a SQL
 * query, and the setters keep the two exclusive: a non-empty query clears the table fields and a
 * non-null table clears the query. createDataSource builds a table-backed or view-backed SQL
 * aggregated source, falling back to a locally cached copy when the query fails strict validation,
 * while apply updates an existing SQL aggregated source in place where it can. Listeners
 * registered here hear about query, URL and table changes.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.dialect.DialectRegistry;
import com.sytalin.core.iapi.document.ExpressionString;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities;
import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSource;
import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSourceFactory;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.progress.ThreadProgressManager;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.api.jdbc.SQLValidationException;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.general.data.core.iapi.jdbc.AbstractJDBCDataSource;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.DriverNotFoundException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Implementation of QDataSource for databases accessed using SQL.
 *
 */
public class DatabaseDataSource
    extends JDBC2DDataSource
    implements QDatabaseDataSource {
    // Configuration keys
    private static final String AUTO_DISCOVER_JOINS = "auto-discover-joins";
    private static final String TABLE_KEY = "table-name";
    private static final String CATALOG_KEY = "catalog-name";
    private static final String SCHEMA_KEY = "schema-name";
    /**
     * Row-limit keys; readConfiguration treats a missing enabled flag as false and a missing value
     * as 1000.
     */
    private static final String MAX_ROWS_VALUE_KEY = "max-rows-value";
    private static final String MAX_ROWS_ENABLED_KEY = "max-rows-enabled";

    /**
     * Builds a source through the factory registered as jdbc-data-source and copies the aggregated
     * source's settings onto it. Query text takes precedence over the given table, which takes
     * precedence over the source's own table name; only one is applied, since setSql and setTable
     * each clear the other. The casts assume the registered factory produces DatabaseDataSource
     * instances.
     */
    public static QDatabaseDataSource convert(
        XSQLAggregatedDataSource dataSource, IAggregationTable table,
        QModel model) {

        ITwoDimensionalDataSourceFactory<?> factory =
                TwoDimensionalDataSourceRegistry.instance()
                        .findFactory("jdbc-data-source");
        QDatabaseDataSource source =
            (QDatabaseDataSource)
                factory.create();
        source.setConnectionInfo(dataSource.getConnectionInfo());
        if(dataSource.getConnectionName() != null) {
           source.setConnectionName(dataSource.getConnectionName());
        }
        source.setAutoDiscoverJoins(dataSource.isAutoDiscoverJoins());
        source.setCatalog(dataSource.getCatalog());
        source.setSchema(dataSource.getSchema());
        if(dataSource.getSQL() != null) {
            // use the SQL
            source.setSql(dataSource.getSQL());
        }
        else if (table != null) {
            source.setTable(table.getName());
        }
        else if(dataSource.getTableName() != null) {
            source.setTable(dataSource.getTableName());
        }
        ((DatabaseDataSource)source).setModel(model);
        // setMaxRowsValue ignores values below 1, so a copied limit of 0 leaves the default 1000
        // in place.
        source.setMaxRowsEnabled(dataSource.isMaxRowsEnabled());
        source.setMaxRowsValue(dataSource.getMaxRowsValue());
        return source;
    }

    /**
     * addListener and removeListener go through this notifier, and the setters below fire their
     * Listener callbacks from it.
     */
    IndirectNotifier notifier = new IndirectNotifier();
    private String catalog;
    private String schema;
    private String table;
    private boolean autoDiscoverJoins = false;
    private boolean maxRowsEnabled = false;
    /**
     * Default row limit, also the value readConfiguration uses when none is stored.
     */
    private int maxRowsValue = 1000;

    /**
     * Constructor.
     */
    protected DatabaseDataSource(JDBC2DDataSourceFactory factory) {
        super(factory);
    }

    /** {@inheritDoc} */
    protected ResultSet getResults(IAuthInfoContext context) throws SQLException, TwoDimensionalDataSourceException {
        //JDBC2DDataSource results open up a cursor
        if(results == null) {
            // The result set is kept in the inherited results field and only rebuilt while it is
            // null; with no query there is nothing to run and null is returned.
            String sql = getSql();
            if(sql == null) {
                return null;
            }

            // Any earlier statement is closed before a new one replaces it.
            if (statement != null)
                statement.close();
            try {
                statement = JDBCUtilities.createStatement(getConnection(context));
                // The cancel helper is built from this source, the current thread's progress and
                // the statement; done() in the finally block releases it on every exit path,
                // whether the query succeeds, fails or is cancelled.
                AbstractJDBCDataSource.CancelThread canceler = new AbstractJDBCDataSource.CancelThread(this,
                    ThreadProgressManager.getCurrent(), statement);
                try {
                    results = executeQuery(context, statement, sql);
                    SQLWarning warnings = results.getStatement().getWarnings();
                    // When the driver reports that it changed the requested result-set type, the
                    // query is run a second time on a plain forward-only, read-only statement.
                    if (warnings != null && warnings.getMessage().equals("Result set type has been changed."))
                    {
                        statement.close();
                        statement = getConnection(context).createStatement(ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);
                        results = executeQuery(context, statement, sql);
                    }

                }
                catch (SQLException e) {
                    throw e;
                }
                catch (OperationCanceledException e) {
                    throw e;
                }
                finally {
                    canceler.done();
                }
            } catch (DriverNotFoundException dnf) {
                // A missing driver resets the source through clear() and surfaces as a
                // TwoDimensionalDataSourceException carrying the driver's message.
                clear();
                throw new TwoDimensionalDataSourceException(dnf.getMessage());
            }
        }
        return results;
    }

    /** {@inheritDoc} */
    public boolean canGetData() {
        // Data needs connection details plus either a query or a table.
        return hasConnectionInformation() && (this.sql != null || this.table != null);
    }

    /** {@inheritDoc} */
    protected void clear() {
        super.clear();
    }

    /** {@inheritDoc} */
    public IAggregatedDataSource createDataSource() throws IOException {
        // Returns null when canGetData fails. A table wins over a query and yields a SQL
        // aggregated source carrying catalog, schema, table and row limit. A query is resolved
        // against the model's dummy table and environment, strictly sanitized and previewed; if
        // that passes, a view-based source is created, and if strict validation throws
        // SQLValidationException the cached path is taken instead.
        if(!canGetData()) {
            return null;
        }
        if(this.table != null) {
            XSQLAggregatedDataSource dataSource = XSQLAggregatedDataSource.cFactory.create(
                createLabel(), getConnectionInfo(), this.catalog, this.schema, this.table,
                this.maxRowsEnabled, this.maxRowsValue);
            if(getConnectionName() != null) {
                dataSource.setConnectionName(getConnectionName());
            }
            dataSource.setAutoDiscoverJoins(this.autoDiscoverJoins);
            dataSource.setModel((QModel) getModel());
            return dataSource;
        }
        String resolvedSql;
        if (sql != null) {
            resolvedSql = sql;
            if (getModel() != null) {
                resolvedSql = ExpressionString.resolveExpressions(sql,
                    getModel().getDummyTable(), getModel().getEnvironment());
            }
            try {
                try {
                    JDBCUtilities.sanitizeSQL(resolvedSql, true);
                    ITwoDimensionalData previewData = getData(null);
                    // A preview with zero columns counts as an unusable query and is reported as
                    // an IOException.
                    if (previewData.getColumnCount() == 0)
                    {
                       throw new IOException("No Columns Found");
                    }
                    XSQLAggregatedDataSource dataSource = XSQLAggregatedDataSource.cFactory
                        .createWithView(createLabel(), getConnectionInfo(), sql);
                    if (getConnectionName() != null) {
                        dataSource.setConnectionName(getConnectionName());
                    }
                    dataSource.setModel((QModel) getModel());
                    return dataSource;
                } catch (SQLValidationException se) {
                    // A query that fails strict validation is not rejected outright;
                    // createCachedDataSource runs the sanitize call with false as its second
                    // argument, and only when shouldValidateSQL allows it.
                    return createCachedDataSource(resolvedSql);
                }
            } catch (SQLException se) {
                // Other SQL failures, including ones thrown on the cached path, become an
                // IOException that keeps only the message.
                throw new IOException(se.getMessage());
            }
        }

        return null;
    }

    /**
     * Creates a cached datasource from this source
     *
     * @param resolvedSql is the sql statement with submodel expressions
     * resolved
     *
     * @return datasource with locally cached data
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    private XTwoDimensionalDataAggregatedDataSource  createCachedDataSource(
        String resolvedSql)
        throws SQLException, IOException {
        //sanitize
        if (shouldValidateSQL()) {
            // The sanitize step is skipped when shouldValidateSQL() is false, but the preview must
            // still return at least one column.
            JDBCUtilities.sanitizeSQL(resolvedSql, false);
        }
        ITwoDimensionalData previewData = getData(null);
        if (previewData.getColumnCount() == 0)
        {
           throw new IOException("No Columns Found");
        }
        // The aggregated source wraps this data source itself rather than a database view.
        XTwoDimensionalDataAggregatedDataSource dataSource = XTwoDimensionalDataAggregatedDataSource.cFactory.create(this);
        dataSource.setModel((QModel) getModel());
        return dataSource;
    }

    /** {@inheritDoc} */
    public IAggregatedDataSource apply(IAggregatedDataSource original) throws IOException {
        // Reuses original only when it is already a SQL aggregated source over at most one table;
        // otherwise, or when the query fails strict sanitizing, it falls back to createDataSource.
        // Example: an original that joins tables A and B is discarded and rebuilt, while one over
        // table A given table B is retargeted in place. Notification on the reused source is
        // suppressed while the setters run and re-enabled before original is returned.
        if(!canGetData()) {
            return null;
        }
        if(original instanceof XSQLAggregatedDataSource) {
            // The existing datasource is of the same type -- we can reuse it
            XSQLAggregatedDataSource sqlDS = (XSQLAggregatedDataSource)original;

            // Check if we have a sql query with separate tables
            @SuppressWarnings("unchecked")
            List<String> tableNames = sqlDS.getTableNames();
            if(tableNames.size() > 1) {
                // simply recreate the datasource
                return createDataSource();
            }
            
            sqlDS.setSuppressNotification(true, false);

            // A named connection is passed by name; only when there is no name is the raw
            // connection info copied.
            if(getConnectionName() != null) {
                sqlDS.setConnectionName(getConnectionName());
            }
            else {
               sqlDS.setConnectionInfo(getConnectionInfo());
            }
            sqlDS.setCatalog(getCatalog());
            // Schema, join discovery and row limits are applied only in table mode; in query mode
            // only the catalog and the query text are set.
            if(this.table != null) {
                sqlDS.setSchema(getSchema());
                sqlDS.setTable(this.table);
                sqlDS.setAutoDiscoverJoins(isAutoDiscoverJoins());
                sqlDS.setMaxRowsValue(getMaxRowsValue());
                sqlDS.setMaxRowsEnabled(isMaxRowsEnabled());
            }
            else if (sql != null) {
                // Expressions are resolved against the model before the validity check below.
                String resolvedSql = sql;
                if (getModel() != null) {
                    resolvedSql = ExpressionString.resolveExpressions(sql,
                        getModel().getDummyTable(), getModel().getEnvironment());
                }

                // sanitize and see if sql is valid
                try {
                    JDBCUtilities.sanitizeSQL(resolvedSql, true);
                } catch (SQLException e) {
                    // just recreate the datasource
                    return createDataSource();
                }

                sqlDS.setSQL(this.sql);
            }
            sqlDS.setSuppressNotification(false, false);
            return original;
        }
        else {
            // The existing datasource is of a different type - replace it
            return createDataSource();
        }
    }

    /**
     * @return The label that will be used on the next new SQL datasource
     */
    protected String createLabel() {
        // The label text comes from the message bundle.
        return Messages.getString("DatabaseDataSource.Label");
    }

    /** {@inheritDoc} */
    public void setSql(final String sql) {
        // Nothing happens unless the text differs from the current query. A non-empty query
        // switches to query mode by clearing table, schema and catalog; null or an empty string
        // clears none of them, which lets setTable call setSql(null) without undoing itself.
        // sqlQueryChanged fires after the superclass has stored the new text.
        String oldSql = getSql();
        super.setSql(sql);
        if(!Objects.equals(oldSql, sql)) {
            if(sql != null && sql.length() > 0) {
                this.table = null;
                this.schema = null;
                this.catalog = null;
            }
            
            for (QDatabaseDataSource.Listener l : this.notifier.getListenerArray(QDatabaseDataSource.Listener.class)) {
                l.sqlQueryChanged(this);
            }
        }
    }

    /** {@inheritDoc} */
    public void setConnectionInfo(ConnectionInfo urlInfo)
    {
        // databaseURLChanged fires only when the new info differs by equals, with the old URL, or
        // null when there was no old info, and the URL after the change.
        ConnectionInfo old = getConnectionInfo();
        super.setConnectionInfo(urlInfo);
        if(!Objects.equals(old, urlInfo)) {
            for (QDatabaseDataSource.Listener l : this.notifier.getListenerArray(QDatabaseDataSource.Listener.class)) {
                l.databaseURLChanged(this,
                    old == null ? null : old.getUrl(),
                    getUrl());
            }
        }
    }

    /** {@inheritDoc} */
    public void setConnectionName(String name) {
        // The old URL is captured before the rename; after the name is stored, the connection info
        // is resolved against the model before listeners receive the old and current URLs.
        String oldUrl = getUrl();
        if (!Objects.equals(connectionName, name)) {
            super.setConnectionName(name);
            ConnectionUtilities.resolveConnection(connectionInfo, getModel());
            for (QDatabaseDataSource.Listener l : this.notifier.getListenerArray(QDatabaseDataSource.Listener.class)) {
                l.databaseURLChanged(this, oldUrl, getUrl());
            }
        }

    }
    
    /**
     * Fires queryTablesChanged on each registered Listener.
     */
    protected void notifyTablesChanged() {
        for (Listener listener : this.notifier.getListenerArray(Listener.class)) {
            listener.queryTablesChanged(this);
        }
    }

    /** {@inheritDoc} */
    public void setTable(String table) {
        // A non-null table clears the query through setSql(null), which fires sqlQueryChanged
        // first if a query was set, then queryTablesChanged; setting null only clears the table.
        if(!Objects.equals(this.table, table)) {
            this.table = table;
            if(this.table != null) {
                setSql(null);
            }
            notifyTablesChanged();
        }
    }

    /** {@inheritDoc} */
    public String getTable() {
        return this.table;
    }

    /** {@inheritDoc} */
    public void setSchema(String schemaName) {
        // Schema and catalog are stored without notifying any listener.
        this.schema = schemaName;
    }

    /** {@inheritDoc} */
    public String getSchema() {
        return this.schema;
    }

    /** {@inheritDoc} */
    public String getCatalog() {
        return catalog;
    }

    /** {@inheritDoc} */
    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    /** {@inheritDoc} */
    public boolean isAutoDiscoverJoins() {
        return this.autoDiscoverJoins;
    }

    /** {@inheritDoc} */
    public void setAutoDiscoverJoins(boolean value) {
        this.autoDiscoverJoins = value;
    }

    public boolean hasUnknownLimitSyntax() {
        // True when there is no URL yet or the SQL dialect registered for the URL reports
        // unsupported limit syntax.
        return getUrl() == null || DialectRegistry.cInstance.getDialect(getUrl())
            .getLimitSyntax() == ISQLDialect.LimitSyntax.UNSUPPORTED;
    }

    /**
     * @return whether or not we can set max rows for the data source
     */
    public boolean canSetMaxRows() {
        // Row limits need table mode and a known limit syntax, so query mode never allows them.
        return this.table != null && !hasUnknownLimitSyntax();
    }

    /** 
     * @return whether the max rows value should be enforced
     */
    public boolean isMaxRowsEnabled() {
        return this.maxRowsEnabled;
    }

    /** {@inheritDoc} */
    public void setMaxRowsEnabled(boolean flag) {
        this.maxRowsEnabled = flag;
    }

    /** 
     * @return the max rows value
     */
    public int getMaxRowsValue() {
        return this.maxRowsValue;
    }

    /** {@inheritDoc} */
    public void setMaxRowsValue(int maxRows) {
        // Zero or negative limits are ignored: calling setMaxRowsValue(0) after
        // setMaxRowsValue(500) keeps 500.
        if (maxRows > 0) {
            this.maxRowsValue = maxRows;
        }
    }

    public boolean addListener(IListener listener) {
        return notifier.addListener(listener);
    }

    public boolean removeListener(IListener listener) {
        return notifier.removeListener(listener);
    }

    /** {@inheritDoc} */
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object inContext) {
        super.readConfiguration(config, inContext);
        // Flags are true only when the stored value is Boolean.TRUE, so a missing key reads as
        // false; fields are assigned directly, so no listener fires and a stored limit is taken as
        // is.
        this.autoDiscoverJoins = config.get(AUTO_DISCOVER_JOINS) == Boolean.TRUE;
        this.table = (String)config.get(TABLE_KEY);
        this.schema = (String)config.get(SCHEMA_KEY);
        this.catalog = (String)config.get(CATALOG_KEY);
        this.maxRowsEnabled = config.get(MAX_ROWS_ENABLED_KEY) == Boolean.TRUE;
        this.maxRowsValue = Optional.ofNullable(
            (Integer)config.get(MAX_ROWS_VALUE_KEY)).orElse(1000);
        // The model is set only when the context is a QModel.
        if(inContext instanceof QModel) {
            setModel((QModel) inContext);
        }
    }

    /** {@inheritDoc} */
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration map, Object inContext) {
        super.storeConfiguration(map, inContext);
        // Join discovery is written only when true, and table, schema and catalog only when
        // non-null, matching the defaults readConfiguration applies to absent keys; both row-limit
        // entries are always written.
        if(this.autoDiscoverJoins)
            map.put(AUTO_DISCOVER_JOINS, true);
        if(this.table != null)
            map.put(TABLE_KEY, this.table);
        if(this.schema != null) {
            map.put(SCHEMA_KEY, this.schema);
        }
        if(this.catalog != null) {
            map.put(CATALOG_KEY, this.catalog);
        }
        map.put(MAX_ROWS_ENABLED_KEY, this.maxRowsEnabled);
        map.put(MAX_ROWS_VALUE_KEY, this.maxRowsValue);
    }

    /** {@inheritDoc} */
    public DatabaseDataSource copy(Object inContext) {
        // The superclass copy must yield a DatabaseDataSource; the fields declared here are then
        // copied onto it by hand.
        DatabaseDataSource copy = (DatabaseDataSource)super.copy(inContext);
        copy.table = this.table;
        copy.autoDiscoverJoins = this.autoDiscoverJoins;
        copy.catalog = this.catalog;
        copy.schema = this.schema;
        copy.maxRowsEnabled = this.maxRowsEnabled;
        copy.maxRowsValue = this.maxRowsValue;
        return copy;
    }

}
