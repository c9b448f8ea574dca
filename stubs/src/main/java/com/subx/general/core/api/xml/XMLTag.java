// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.xml;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.Objects;

/**
 * Reads a value of type T from an XML element of one name.
 */
public abstract class XMLTag<T>
{
    private final String name;
    private boolean deprecated;

    protected XMLTag(String name)
    {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName()
    {
        return name;
    }

    /**
     * Marks the tag as an old format that is still read but no longer written.
     */
    public XMLTag<T> deprecate()
    {
        deprecated = true;
        return this;
    }

    public boolean isDeprecated()
    {
        return deprecated;
    }

    /**
     * @param element an element named {@link #getName()}
     * @return the value, or null when the element holds nothing this tag can read
     */
    public abstract T read(Element element) throws IOException;

    @Override
    public String toString()
    {
        return "<" + name + ">";
    }
}
