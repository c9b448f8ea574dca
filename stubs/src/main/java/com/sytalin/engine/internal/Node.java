// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.sytalin.aggregation.core.internal.AggregationInterfaces;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.api.QNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the engine's objects: a name, a property bag with change listeners, and facets.
 */
public abstract class Node implements IPropertyObject.Mutable
{
    private final Map<XProperty<?, ?>, Object> properties = new HashMap<>();
    private final IndirectNotifier notifier = new IndirectNotifier();
    private String name;

    protected Node(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    protected void setNameInternal(String name)
    {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <V> V get(XProperty<?, V> property)
    {
        return (V)properties.get(property);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <V> void set(XProperty<?, V> property, V value)
    {
        V old;
        synchronized (this)
        {
            old = value == null ? (V)properties.remove(property) : (V)properties.put(property, value);
        }
        if (!Objects.equals(old, value))
        {
            for (IPropertyObject.Mutable.Listener l : notifier.getListenerArray(IPropertyObject.Mutable.Listener.class))
            {
                l.propertyDidChange(this, (XProperty)property, old, value);
            }
        }
    }

    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    protected IndirectNotifier getNotifier()
    {
        return notifier;
    }

    public <T> T getInterface(Class<T> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        return AggregationInterfaces.provide(this, type);
    }

    /**
     * Asks the permission managers whether a structural change of the node may go ahead.
     */
    protected static void checkPermission(XPermission<QMatrix, CategoryNodePermissionContext> permission,
        QMatrix sender, QNode node)
    {
        try
        {
            permission.check(sender, new CategoryNodePermissionContext(node));
        }
        catch (PermissionException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String toString()
    {
        return name;
    }
}
