// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

/**
 * Makes data sources of one kind. Factories are registered by name in the
 * TwoDimensionalDataSourceRegistry.
 */
public interface ITwoDimensionalDataSourceFactory<T extends ITwoDimensionalDataSource>
{
    /**
     * @return the name the factory is registered under, null before it is registered
     */
    String getRegisteredName();

    /**
     * Called by the registry when the factory is registered.
     */
    void setRegisteredName(String name);

    String getLabel();

    /**
     * @return the name given to a new source of this kind
     */
    default String getName()
    {
        return getLabel();
    }

    String getDescription();

    /**
     * @return whether the user may pick this kind of source from a list of sources
     */
    boolean isSelectable();

    /**
     * @return a new, unconfigured source
     */
    T create();
}
