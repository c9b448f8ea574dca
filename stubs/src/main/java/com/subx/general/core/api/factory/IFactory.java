// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.factory;

/**
 * Makes new objects of one kind.
 */
@FunctionalInterface
public interface IFactory<T>
{
    T create();

    /**
     * The name the user sees for the kind of object made. By default the simple name of the class
     * of a newly made object.
     */
    default String getLabel()
    {
        T sample = create();
        return sample == null ? "" : sample.getClass().getSimpleName();
    }

    /**
     * Whether the object is of the kind this factory makes. By default, whether it is of the same
     * class as a newly made object.
     */
    default boolean created(Object object)
    {
        T sample = create();
        return object != null && sample != null && object.getClass() == sample.getClass();
    }
}
