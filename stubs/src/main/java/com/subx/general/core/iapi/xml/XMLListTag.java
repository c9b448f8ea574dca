// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.xml;

import com.subx.general.core.api.xml.XMLTag;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An element whose child elements of one tag make a list. Children that read as null are left
 * out.
 */
public class XMLListTag<T> extends XMLTag<List<T>>
{
    private final XMLTag<T> elementTag;

    public XMLListTag(String name, XMLTag<T> elementTag)
    {
        super(name);
        this.elementTag = elementTag;
    }

    @Override
    public List<T> read(Element element) throws IOException
    {
        List<T> list = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && elementTag.getName().equals(((Element)child).getTagName()))
            {
                T value = elementTag.read((Element)child);
                if (value != null)
                {
                    list.add(value);
                }
            }
        }
        return list;
    }
}
