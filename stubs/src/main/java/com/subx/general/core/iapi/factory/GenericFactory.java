// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.factory;

import com.subx.general.core.api.factory.IFactory;

import java.lang.reflect.InvocationTargetException;

/**
 * A factory that makes instances of a class through its constructor without arguments.
 */
public class GenericFactory<T> implements IFactory<T>
{
    private final Class<? extends T> type;

    protected GenericFactory(Class<? extends T> type)
    {
        this.type = type;
    }

    public static <T> GenericFactory<T> create(Class<? extends T> type)
    {
        return new GenericFactory<>(type);
    }

    @Override
    public T create()
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException)cause;
            }
            throw new IllegalStateException("Cannot create " + type.getName(), cause);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    @Override
    public String getLabel()
    {
        return type.getSimpleName();
    }

    /**
     * Whether the object is of exactly the class this factory makes.
     */
    @Override
    public boolean created(Object object)
    {
        return object != null && object.getClass() == type;
    }

    @Override
    public String toString()
    {
        return "factory of " + type.getName();
    }
}
