// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.xml;

import com.subx.general.core.api.xml.XMLTag;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Logger;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses an XML document and reads its root element with a tag.
 */
public final class XMLReader
{
    private XMLReader()
    {
    }

    public static <T> T readInput(XMLTag<T> tag, Reader reader) throws IOException
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(new InputSource(reader)).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IOException("Cannot parse " + tag + ": " + e.getMessage(), e);
        }
        if (!tag.getName().equals(root.getTagName()))
        {
            throw new IOException("Expected " + tag + " but found <" + root.getTagName() + ">");
        }
        if (tag.isDeprecated())
        {
            Logger.getLogger(XMLReader.class.getName()).fine("Reading the old format " + tag);
        }
        return tag.read(root);
    }
}
