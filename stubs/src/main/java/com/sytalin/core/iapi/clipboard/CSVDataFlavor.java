// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Comma separated values on the clipboard, as spreadsheets put them there under the native format
 * "Csv". The data arrives as an InputStream.
 */
public final class CSVDataFlavor
{
    public static final DataFlavor cCSVDataFlavor = createFlavor();

    private CSVDataFlavor()
    {
    }

    private static DataFlavor createFlavor()
    {
        DataFlavor flavor = new DataFlavor("text/csv; class=java.io.InputStream", "CSV");
        FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
        if (map instanceof SystemFlavorMap)
        {
            ((SystemFlavorMap)map).addUnencodedNativeForFlavor(flavor, "Csv");
            ((SystemFlavorMap)map).addFlavorForUnencodedNative("Csv", flavor);
        }
        return flavor;
    }

    public static boolean clipboardContainsCSV()
    {
        return ClipboardFlavors.isAvailable(cCSVDataFlavor);
    }
}
