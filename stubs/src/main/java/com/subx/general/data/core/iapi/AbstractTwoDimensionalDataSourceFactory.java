// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi;

import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;

/**
 * Holds the registered name and the selectable flag that every data source factory has.
 */
public abstract class AbstractTwoDimensionalDataSourceFactory<T extends ITwoDimensionalDataSource>
    implements ITwoDimensionalDataSourceFactory<T>
{
    private volatile String registeredName;
    private final boolean selectable;

    /**
     * @param registeredName the name the factory is known by until a registry names it, may be null
     * @param selectable whether the user may pick this kind of source from a list
     */
    protected AbstractTwoDimensionalDataSourceFactory(String registeredName, boolean selectable)
    {
        this.registeredName = registeredName;
        this.selectable = selectable;
    }

    @Override
    public String getRegisteredName()
    {
        return registeredName;
    }

    @Override
    public void setRegisteredName(String name)
    {
        this.registeredName = name;
    }

    @Override
    public boolean isSelectable()
    {
        return selectable;
    }
}
