// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An import location as one item per category, in the order the categories were set.
 */
public class ImportLocation implements QImportLocation, Cloneable
{
    private IndirectNotifier notifier = new IndirectNotifier();
    private LinkedHashMap<QCategory, QItem> items = new LinkedHashMap<>();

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
     * @return the item picked in the category, or null
     */
    public synchronized QItem getItemForCategory(QCategory category)
    {
        return items.get(category);
    }

    /**
     * Picks the item in its category.
     *
     * @param notify whether the listeners are told that the label changed
     */
    public void setItem(QItem item, boolean notify)
    {
        synchronized (this)
        {
            items.put(item.getCategory(), item);
        }
        if (notify)
        {
            for (Listener listener : notifier.getListenerArray(Listener.class))
            {
                listener.nameChanged(this);
            }
        }
    }

    @Override
    public synchronized String getLabel(String delimiter)
    {
        List<String> names = new ArrayList<>();
        for (QItem item : items.values())
        {
            names.add(item.getName());
        }
        return String.join(delimiter, names);
    }

    @Override
    public synchronized String getTooltip()
    {
        StringBuilder text = new StringBuilder("<html>");
        for (Map.Entry<QCategory, QItem> entry : items.entrySet())
        {
            text.append(entry.getKey().getName()).append(": ").append(entry.getValue().getName());
            if (!isInCategory(entry))
            {
                text.append(" (no longer in the category)");
            }
            text.append("<br>");
        }
        return text.append("</html>").toString();
    }

    @Override
    public synchronized boolean isValid()
    {
        return items.entrySet().stream().allMatch(ImportLocation::isInCategory);
    }

    @Override
    public synchronized void getInvalidIndices(String delimiter, RangeConsumer consumer)
    {
        int start = 0;
        for (Map.Entry<QCategory, QItem> entry : items.entrySet())
        {
            int end = start + entry.getValue().getName().length();
            if (!isInCategory(entry))
            {
                consumer.accept(start, end);
            }
            start = end + delimiter.length();
        }
    }

    private static boolean isInCategory(Map.Entry<QCategory, QItem> entry)
    {
        return entry.getKey().getItems().contains(entry.getValue());
    }

    @Override
    public synchronized boolean isSameAs(QImportLocation other)
    {
        return other != null && Objects.equals(getCoordinate(), other.getCoordinate());
    }

    @Override
    public synchronized List<QItem> getCoordinate()
    {
        return new ArrayList<>(items.values());
    }

    /**
     * @return a location with the same items and no listeners
     */
    @Override
    public synchronized ImportLocation clone()
    {
        try
        {
            ImportLocation copy = (ImportLocation)super.clone();
            copy.notifier = new IndirectNotifier();
            copy.items = new LinkedHashMap<>(items);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString()
    {
        return getLabel(", ");
    }
}
