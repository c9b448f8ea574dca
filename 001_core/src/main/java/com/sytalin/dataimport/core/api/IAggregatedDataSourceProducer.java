package com.sytalin.dataimport.core.api;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;

import java.io.IOException;

/**
 * Produces an aggregated data source, either as a new instance or by applying
 * its configuration to an existing one.
 */
public interface IAggregatedDataSourceProducer {

	IAggregatedDataSource createDataSource() throws IOException;

	/**
	 * Applies this producer's configuration to the given existing source instead of creating a new
	 * one.
	 */
	IAggregatedDataSource apply(IAggregatedDataSource original) throws IOException;

}
