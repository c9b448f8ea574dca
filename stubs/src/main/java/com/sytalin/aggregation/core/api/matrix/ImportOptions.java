// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.matrix;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.sytalin.aggregation.core.internal.matrix.ImportLocation;
import com.sytalin.engine.api.QItem;

import java.util.Objects;

/**
 * How a matrix imports: what an update keeps, whether the item category shows and where imported
 * data goes in categories the source does not map.
 */
public class ImportOptions implements INotifier
{
    /**
     * Told when an option changes.
     */
    public interface Listener extends IListener
    {
        /**
         * @param needsUpdate whether the matrix must be updated for the change to show
         */
        void importOptionChanged(ImportOptions sender, boolean needsUpdate);
    }

    private final IndirectNotifier notifier = new IndirectNotifier();
    private boolean hideItemCategory;
    private boolean allowImportCellEdit;
    private boolean appendRows;
    private boolean useHistoryCategory;
    private UpdateBehavior updateBehavior = UpdateBehavior.REMOVE_ITEMS;
    private QImportLocation dataLocation = new ImportLocation();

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

    private void fireChanged(boolean needsUpdate)
    {
        for (Listener listener : notifier.getListenerArray(Listener.class))
        {
            listener.importOptionChanged(this, needsUpdate);
        }
    }

    public synchronized boolean isHideItemCategory()
    {
        return hideItemCategory;
    }

    /**
     * Sets whether a single data item is shown without its category.
     */
    public void setHideItemCategory(boolean hideItemCategory)
    {
        synchronized (this)
        {
            if (this.hideItemCategory == hideItemCategory)
            {
                return;
            }
            this.hideItemCategory = hideItemCategory;
        }
        fireChanged(false);
    }

    public synchronized UpdateBehavior getUpdateBehavior()
    {
        return updateBehavior;
    }

    public void setUpdateBehavior(UpdateBehavior updateBehavior)
    {
        synchronized (this)
        {
            if (this.updateBehavior == updateBehavior)
            {
                return;
            }
            this.updateBehavior = updateBehavior;
        }
        fireChanged(true);
    }

    /**
     * @return whether users may type over imported cells
     */
    public synchronized boolean isAllowImportCellEdit()
    {
        return allowImportCellEdit;
    }

    public void setAllowImportCellEdit(boolean allowImportCellEdit)
    {
        synchronized (this)
        {
            if (this.allowImportCellEdit == allowImportCellEdit)
            {
                return;
            }
            this.allowImportCellEdit = allowImportCellEdit;
        }
        fireChanged(false);
    }

    /**
     * @return whether an update adds the new rows after those already imported
     */
    public synchronized boolean isAppendRows()
    {
        return appendRows;
    }

    public void setAppendRows(boolean appendRows)
    {
        synchronized (this)
        {
            if (this.appendRows == appendRows)
            {
                return;
            }
            this.appendRows = appendRows;
        }
        fireChanged(true);
    }

    /**
     * @return whether each import is kept as an item of a history category
     */
    public synchronized boolean isUseHistoryCategory()
    {
        return useHistoryCategory;
    }

    /**
     * Set by the matrix, which adds or removes the history category.
     */
    public void setUseHistoryCategory(boolean useHistoryCategory)
    {
        synchronized (this)
        {
            if (this.useHistoryCategory == useHistoryCategory)
            {
                return;
            }
            this.useHistoryCategory = useHistoryCategory;
        }
        fireChanged(true);
    }

    /**
     * @return where imported data goes in the categories no field fills
     */
    public synchronized QImportLocation getDataLocation()
    {
        return dataLocation;
    }

    public void setDataLocation(QImportLocation dataLocation)
    {
        synchronized (this)
        {
            if (Objects.equals(this.dataLocation, dataLocation))
            {
                return;
            }
            this.dataLocation = dataLocation;
        }
        fireChanged(true);
    }

    /**
     * @return whether the data location's items are all still in their categories
     */
    public synchronized boolean hasValidDataLocation()
    {
        return dataLocation == null || dataLocation.isValid();
    }

    /**
     * Makes the item the place imported data goes in the item's category.
     */
    public void setDataLocationForCategory(QItem item)
    {
        QImportLocation location = getDataLocation();
        if (location instanceof ImportLocation)
        {
            ((ImportLocation)location).setItem(item, true);
            fireChanged(true);
        }
    }
}
