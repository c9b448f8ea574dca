// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * A spreadsheet's cells on the clipboard in the XML spreadsheet format (native name "XML
 * Spreadsheet"). The data arrives as an InputStream of the XML document.
 */
public final class XMLSpreadsheetDataFlavor
{
    public static final DataFlavor cXMLSpreadsheetDataFlavor = createFlavor();

    private XMLSpreadsheetDataFlavor()
    {
    }

    private static DataFlavor createFlavor()
    {
        DataFlavor flavor = new DataFlavor("application/x-xml-spreadsheet; class=java.io.InputStream",
            "XML Spreadsheet");
        FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
        if (map instanceof SystemFlavorMap)
        {
            ((SystemFlavorMap)map).addUnencodedNativeForFlavor(flavor, "XML Spreadsheet");
            ((SystemFlavorMap)map).addFlavorForUnencodedNative("XML Spreadsheet", flavor);
        }
        return flavor;
    }

    public static boolean clipboardContainsXMLSpreadsheet()
    {
        return ClipboardFlavors.isAvailable(cXMLSpreadsheetDataFlavor);
    }
}
