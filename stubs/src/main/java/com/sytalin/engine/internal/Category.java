// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category extends ParentNode implements QInternalCategory
{
    final List<QMatrix> matrices = new ArrayList<>();
    private final List<String> descriptors = new ArrayList<>();
    private boolean dataItemCategory;

    public Category(String name)
    {
        super(name);
    }

    @Override
    public QCategory getCategory()
    {
        return this;
    }

    @Override
    public List<QItem> getItems()
    {
        List<QItem> items = new ArrayList<>();
        collectItems(items);
        return items;
    }

    @Override
    public QItem getItemAt(int index)
    {
        return getItems().get(index);
    }

    @Override
    public QItem getFirstItem()
    {
        List<QItem> items = getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public int getItemCount()
    {
        return getItems().size();
    }

    @Override
    public boolean isDataItemCategory()
    {
        return dataItemCategory;
    }

    @Override
    public void setAsDataItemCategory(boolean dataItemCategory)
    {
        this.dataItemCategory = dataItemCategory;
    }

    @Override
    public List<QMatrix> getMatrices()
    {
        return Collections.unmodifiableList(new ArrayList<>(matrices));
    }

    @Override
    public List<String> getDescriptors()
    {
        return Collections.unmodifiableList(descriptors);
    }

    @Override
    public void addDescriptor(String descriptor)
    {
        if (!descriptors.contains(descriptor))
        {
            descriptors.add(descriptor);
        }
    }

    /**
     * Takes a descriptor out of the category, with the values its items show for it.
     */
    public void removeDescriptor(String descriptor)
    {
        descriptors.remove(descriptor);
        for (QItem item : getItems())
        {
            if (item instanceof Item)
            {
                ((Item)item).setDescriptorValue(descriptor, null);
            }
        }
    }

    /**
     * Renames a descriptor in its place; a descriptor the category lacks is added at the end.
     */
    public void renameDescriptor(String oldName, String newName)
    {
        int index = descriptors.indexOf(oldName);
        if (index < 0)
        {
            addDescriptor(newName);
        }
        else if (!descriptors.contains(newName))
        {
            descriptors.set(index, newName);
        }
        else
        {
            descriptors.remove(index);
        }
    }
}
