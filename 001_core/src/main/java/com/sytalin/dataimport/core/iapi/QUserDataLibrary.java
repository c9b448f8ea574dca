/*
 * Defines the store of aggregated data sources and import query configurations a user keeps,
 * reached through instance(). Entries are looked up by label, added or removed in batches of
 * streams, and listed. Listeners hear about library updates and renames through callbacks that do
 * nothing by default.
 */
package com.sytalin.dataimport.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.dataimport.core.internal.UserDataLibrary;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Keeps track of the user's data sources and query configurations.
 */
public interface QUserDataLibrary extends INotifier{

	public interface Listener extends IListener {

        default void libraryUpdated() {};

		default void sourceNameChanged(IAggregatedDataSource newSource) {};

		default void queryNameChanged(QImportQueryConfiguration changedConfig) {};
    }

    /**
     * Delegates to UserDataLibrary.getInstance(), so callers get whatever library that method
     * returns.
     */
    static QUserDataLibrary instance() {
        return UserDataLibrary.getInstance();
    }

    /**
     * An empty Optional, not null, signals that no source has this label.
     */
    Optional<IAggregatedDataSource> getSource(String label);

    Optional<QImportQueryConfiguration> getQuery(String label);

	boolean contains(IAggregatedDataSource dataSource);

    Stream<QImportQueryConfiguration> getQueriesLinkedTo(IAggregatedDataSource dataSource);

    /**
     * Sources and queries go in the same call, so a source and its linked queries can be added
     * together.
     */
    void add(Stream<IAggregatedDataSource> sources, Stream<QImportQueryConfiguration> queries);

    void remove(Stream<IAggregatedDataSource> sources, Stream<QImportQueryConfiguration> queries);
 
    List<IAggregatedDataSource> getSources();
 
    List<QImportQueryConfiguration> getQueries();

	/**
	 * Lets callers report that a source was renamed; sourceNameChanged is the listener callback
	 * for that event.
	 */
	void notifyNameChanged(IAggregatedDataSource source);

	void notifyNameChanged(QImportQueryConfiguration query);
}
