package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.core.api.QDatabaseDataSource;

/**
 * Interface for controls operating directly on a data source
 */
public interface HasDatabaseDataSource
{
	/**
	 * The data source the control reads and edits.
	 */
	QDatabaseDataSource getDataSource();

	/**
	 * Asks for authentication against the data source.
	 */
	void authenticate();
}
