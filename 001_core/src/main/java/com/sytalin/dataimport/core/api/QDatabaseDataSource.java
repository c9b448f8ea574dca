/*
 * Describes a JDBC data source that also carries a max-rows setting, produces aggregated data
 * sources and notifies listeners. Callers set its table, schema and catalog and switch join
 * auto-discovery on or off; listeners get callbacks whose defaults do nothing, so they override
 * only the events they need.
 */
package com.sytalin.dataimport.core.api;

import com.sytalin.aggregation.core.api.IHasMaxRowsSetting;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.data.core.iapi.jdbc.XJDBCDataSource;

public interface QDatabaseDataSource  extends XJDBCDataSource, IHasMaxRowsSetting, IAggregatedDataSourceProducer, INotifier {

    public interface Listener extends IListener {
        /**
         * Both the old and the new URL are passed, so a listener can compare them without keeping
         * its own copy.
         */
        default void databaseURLChanged(QDatabaseDataSource source, String oldDbURL, String newDbURL) {}
        
        default void sqlQueryChanged(QDatabaseDataSource source) {}
        
        default void queryTablesChanged(QDatabaseDataSource source) {}
    }

	void setTable(String table);
	
	String getTable();
	
	void setSchema(String schema);
	
	String getSchema();
	
	public boolean isAutoDiscoverJoins();

	public void setAutoDiscoverJoins(boolean autoDiscoverJoins);
	
	void setCatalog(String catalog);
	
	String getCatalog();

}
