// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Wraps a listener so that a notifier does not keep it alive. The wrapper has every listener
 * interface of the wrapped listener and forwards each event to it while it is reachable; after
 * that the events are dropped. Two wrappers of the same listener are equal, so a listener can be
 * removed with a new wrapper.
 */
public final class WeakReferenceListener implements InvocationHandler
{
    private final WeakReference<IListener> reference;
    private final int hash;

    private WeakReferenceListener(IListener listener)
    {
        this.reference = new WeakReference<>(listener);
        this.hash = System.identityHashCode(listener);
    }

    public static IListener create(IListener listener)
    {
        Objects.requireNonNull(listener, "listener");
        Class<?>[] interfaces = listenerInterfaces(listener.getClass());
        ClassLoader loader = listener.getClass().getClassLoader();
        WeakReferenceListener handler = new WeakReferenceListener(listener);
        try
        {
            return (IListener)Proxy.newProxyInstance(loader, interfaces, handler);
        }
        catch (IllegalArgumentException e)
        {
            // Non-public interfaces from different packages cannot share one proxy class.
            Class<?>[] publicOnes = Arrays.stream(interfaces)
                .filter(i -> Modifier.isPublic(i.getModifiers()))
                .toArray(Class<?>[]::new);
            return (IListener)Proxy.newProxyInstance(loader, publicOnes, handler);
        }
    }

    /**
     * Tells whether the listener is a weak wrapper whose listener has been collected.
     */
    public static boolean isCleared(IListener listener)
    {
        WeakReferenceListener handler = handlerOf(listener);
        return handler != null && handler.reference.get() == null;
    }

    private static WeakReferenceListener handlerOf(Object object)
    {
        if (object != null && Proxy.isProxyClass(object.getClass()))
        {
            InvocationHandler handler = Proxy.getInvocationHandler(object);
            if (handler instanceof WeakReferenceListener)
            {
                return (WeakReferenceListener)handler;
            }
        }
        return null;
    }

    private static Class<?>[] listenerInterfaces(Class<?> type)
    {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        interfaces.add(IListener.class);
        return interfaces.toArray(new Class<?>[0]);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
        {
            switch (method.getName())
            {
                case "equals":
                    return equalTo(proxy, args[0]);
                case "hashCode":
                    return hash;
                default:
                    return "weak reference to " + reference.get();
            }
        }
        IListener listener = reference.get();
        if (listener == null)
        {
            return emptyValue(method.getReturnType());
        }
        if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
        {
            method.trySetAccessible();
        }
        try
        {
            return method.invoke(listener, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private boolean equalTo(Object proxy, Object other)
    {
        if (proxy == other)
        {
            return true;
        }
        WeakReferenceListener handler = handlerOf(other);
        if (handler == null)
        {
            return false;
        }
        IListener listener = reference.get();
        return listener != null && listener == handler.reference.get();
    }

    /**
     * What a dropped event gives back: nothing, or the zero of a primitive type.
     */
    private static Object emptyValue(Class<?> type)
    {
        if (type.isPrimitive() && type != void.class)
        {
            return Array.get(Array.newInstance(type, 1), 0);
        }
        return null;
    }
}
