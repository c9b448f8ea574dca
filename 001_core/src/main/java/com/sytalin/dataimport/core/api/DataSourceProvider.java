package com.sytalin.dataimport.core.api;

/**
 * Base class for all data source providers.
 * 
 * A data source provider knows about the configuration options for a certain data source.
 * Providers are ordered by their label.
 * 
 * @param <T> The data source type created by this provider.
 */
public abstract class DataSourceProvider<T> implements Comparable<DataSourceProvider<T>> {
   
    public abstract String getId();

    public abstract String getLabel();

    public abstract String getDescription();

    /**
     * Returns a newly created instance of the data source this provider has been created for.
     * 
     * @return An instance of the data source.
     */
    public abstract T createSource();

    @Override
    public int compareTo(DataSourceProvider<T> other) {
        // Orders providers by label only, case-sensitively. Two providers with the same label
        // compare equal even if their ids differ, and a null label throws.
        return getLabel().compareTo(other.getLabel());
    }
}
