// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.sql;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.sytalin.aggregation.core.api.INeedsModel;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;

import java.util.List;

/**
 * An aggregated data source that reads a database table, or the result of an SQL query (a view),
 * and has the database aggregate it.
 */
public abstract class XSQLAggregatedDataSource implements IAggregatedDataSource, IHasMaxRowsSetting, INeedsModel
{
    public static final Factory cFactory = new Factory();

    /**
     * Told about changes of an SQL source, and of its tables' joins and calculated fields.
     */
    public interface Listener extends IAggregatedDataSource.Listener
    {
        /**
         * A table got or lost a join or a calculated field.
         */
        default void dataSourceTableChanged(XSQLAggregatedDataSource sender, XSQLAggregationTable table)
        {
        }
    }

    /**
     * A listener that ignores every event; subclasses override those they want.
     */
    public static class ListenerAdapter extends IAggregatedDataSource.ListenerAdapter implements Listener
    {
    }

    private final IndirectNotifier notifier = new IndirectNotifier();

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    /**
     * @return the listeners of the type, to tell of an event
     */
    protected <T extends IListener> T[] getListeners(Class<T> type)
    {
        return notifier.getListenerArray(type);
    }

    /**
     * @return the URL of the database, or null without a connection
     */
    public String getUrl()
    {
        ConnectionInfo info = getConnectionInfo();
        return info == null ? null : info.getUrl();
    }

    @Override
    public abstract XSQLAggregatedDataSource clone();

    /**
     * Makes SQL sources.
     */
    public static class Factory
    {
        protected Factory()
        {
        }

        /**
         * Makes a source on a table.
         *
         * @param catalog the table's catalog, null for any
         * @param schema the table's schema, null for any
         */
        public XSQLAggregatedDataSource create(String label, ConnectionInfo connectionInfo, String catalog,
            String schema, String table, boolean maxRowsEnabled, int maxRowsValue)
        {
            SQLAggregatedDataSource source = new SQLAggregatedDataSource(label, connectionInfo);
            source.setCatalog(catalog);
            source.setSchema(schema);
            source.setTable(table);
            source.setMaxRowsEnabled(maxRowsEnabled);
            source.setMaxRowsValue(maxRowsValue);
            return source;
        }

        /**
         * Makes a source on the result of a query.
         */
        public XSQLAggregatedDataSource createWithView(String label, ConnectionInfo connectionInfo, String sql)
        {
            SQLAggregatedDataSource source = new SQLAggregatedDataSource(label, connectionInfo);
            source.setSQL(sql);
            return source;
        }
    }

    public abstract ConnectionInfo getConnectionInfo();

    public abstract void setConnectionInfo(ConnectionInfo connectionInfo);

    /**
     * @return the name of the saved connection the source was made with, or null
     */
    public abstract String getConnectionName();

    public abstract void setConnectionName(String connectionName);

    public abstract boolean isAutoDiscoverJoins();

    public abstract void setAutoDiscoverJoins(boolean autoDiscoverJoins);

    public abstract String getCatalog();

    public abstract void setCatalog(String catalog);

    public abstract String getSchema();

    public abstract void setSchema(String schema);

    /**
     * @return the table read, or null when the source reads a query
     */
    public abstract String getTableName();

    /**
     * Reads a table; a table other than null replaces the query.
     */
    public abstract void setTable(String table);

    /**
     * @return the query read, or null when the source reads a table
     */
    public abstract String getSQL();

    /**
     * Reads a query; a query that is not empty replaces the table.
     */
    public abstract void setSQL(String sql);

    /**
     * @return the names of the tables the source reads from the start: the table, or none for a
     *         query
     */
    public abstract List<String> getTableNames();

    /**
     * Holds back the effect of changes while several settings are made, so that no half-made
     * configuration is read.
     *
     * @param suppress true to hold back, false to let the changes made meanwhile take effect
     * @param notify when ending the hold, true to tell the listeners once of the changes made
     *        meanwhile; false to leave that to a later hold's end
     */
    public abstract void setSuppressNotification(boolean suppress, boolean notify);
}
