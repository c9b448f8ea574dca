// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.data;

import com.subx.general.core.iapi.clipboard.SystemClipboard;
import com.subx.general.core.iapi.data.RawTextData;
import com.sytalin.core.iapi.clipboard.XMLSpreadsheetDataFlavor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the cells of a spreadsheet copied in the XML spreadsheet format: the rows and cells of the
 * first worksheet's table, as texts. Skipped rows and cells (given by an Index attribute) come out
 * empty.
 */
public final class RawSpreadsheetData
{
    /**
     * The namespace of the XML spreadsheet format.
     */
    public static final String SPREADSHEET_NAMESPACE = "urn:schemas-microsoft-com:office:spreadsheet";

    private RawSpreadsheetData()
    {
    }

    /**
     * @return the cells of the XML spreadsheet on the clipboard, or null when it holds none
     */
    public static RawTextData rawTextDataFromXMLSpreadsheetClipboard() throws Exception
    {
        if (!XMLSpreadsheetDataFlavor.clipboardContainsXMLSpreadsheet())
        {
            return null;
        }
        Object data = SystemClipboard.instance().getData(XMLSpreadsheetDataFlavor.cXMLSpreadsheetDataFlavor);
        if (!(data instanceof InputStream))
        {
            return null;
        }
        try (InputStream in = (InputStream)data)
        {
            return rawTextDataFromXMLSpreadsheet(in);
        }
    }

    /**
     * Reads the first worksheet's table of an XML spreadsheet document.
     */
    public static RawTextData rawTextDataFromXMLSpreadsheet(InputStream in)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(in);

        List<List<String>> rows = new ArrayList<>();
        Element table = firstDescendant(document.getDocumentElement(), "Table");
        if (table != null)
        {
            for (Node r = table.getFirstChild(); r != null; r = r.getNextSibling())
            {
                if (!isElement(r, "Row"))
                {
                    continue;
                }
                int rowIndex = index((Element)r, rows.size());
                while (rows.size() < rowIndex)
                {
                    rows.add(new ArrayList<>());
                }
                rows.add(readRow((Element)r));
            }
        }
        return new RawTextData(rows);
    }

    private static List<String> readRow(Element row)
    {
        List<String> cells = new ArrayList<>();
        for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (!isElement(c, "Cell"))
            {
                continue;
            }
            int cellIndex = index((Element)c, cells.size());
            while (cells.size() < cellIndex)
            {
                cells.add("");
            }
            Element data = firstDescendant((Element)c, "Data");
            cells.add(data == null ? "" : data.getTextContent());
        }
        return cells;
    }

    /**
     * The 0-based position an element's Index attribute (1-based) gives, or the next one.
     */
    private static int index(Element element, int next)
    {
        String index = element.getAttributeNS(SPREADSHEET_NAMESPACE, "Index");
        if (index == null || index.isEmpty())
        {
            index = element.getAttribute("ss:Index");
        }
        try
        {
            return index == null || index.isEmpty() ? next : Math.max(next, Integer.parseInt(index.trim()) - 1);
        }
        catch (NumberFormatException e)
        {
            return next;
        }
    }

    private static boolean isElement(Node node, String localName)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            return false;
        }
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return localName.equals(name);
    }

    private static Element firstDescendant(Element parent, String localName)
    {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (isElement(child, localName))
            {
                return (Element)child;
            }
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Element found = firstDescendant((Element)child, localName);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
