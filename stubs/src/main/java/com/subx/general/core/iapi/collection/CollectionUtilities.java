// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collector;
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

    /**
     * Collects collections into the elements found in every one of them, in the order of the
     * first. No collections give an empty list.
     */
    public static <T> Collector<Collection<? extends T>, ?, List<T>> intersection()
    {
        class Common
        {
            Set<T> elements;

            void add(Collection<? extends T> collection)
            {
                if (elements == null)
                {
                    elements = new LinkedHashSet<>(collection);
                }
                else
                {
                    elements.retainAll(collection);
                }
            }

            Common combine(Common other)
            {
                if (other.elements != null)
                {
                    add(other.elements);
                }
                return this;
            }

            List<T> result()
            {
                return elements == null ? new ArrayList<>() : new ArrayList<>(elements);
            }
        }
        return Collector.of(Common::new, Common::add, Common::combine, Common::result);
    }
}
