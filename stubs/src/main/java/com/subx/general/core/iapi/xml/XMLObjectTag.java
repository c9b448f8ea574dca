// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.xml;

import com.subx.general.core.api.xml.XMLTag;

import org.w3c.dom.Element;

import java.io.IOException;

/**
 * An element that holds one object, read by the registry that knows the object's kinds.
 */
public class XMLObjectTag<T> extends XMLTag<T>
{
    /**
     * What a registry implements to read its objects from XML.
     */
    public interface ObjectReader
    {
        /**
         * @return the object, or null when the element names no kind the registry knows
         */
        Object readObject(Element element) throws IOException;
    }

    private final Object registry;

    protected XMLObjectTag(String name, Object registry)
    {
        super(name);
        this.registry = registry;
    }

    /**
     * A tag whose objects are read by a registry shared by the whole application. A registry
     * that is no {@link ObjectReader} reads nothing, so its elements are skipped.
     */
    public static <T> XMLObjectTag<T> createGlobalObjectTag(String name, Object registry)
    {
        return new XMLObjectTag<>(name, registry);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(Element element) throws IOException
    {
        if (registry instanceof ObjectReader)
        {
            return (T)((ObjectReader)registry).readObject(element);
        }
        return null;
    }
}
