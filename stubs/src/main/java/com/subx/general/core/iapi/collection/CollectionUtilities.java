// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.collection;

import java.util.Collection;
import java.util.stream.Stream;

public final class CollectionUtilities
{
    private CollectionUtilities()
    {
    }

    /**
     * The elements that are of the given type, in order.
     */
    public static <T> Stream<T> restrict(Collection<?> collection, Class<T> type)
    {
        return collection.stream().filter(type::isInstance).map(type::cast);
    }
}
