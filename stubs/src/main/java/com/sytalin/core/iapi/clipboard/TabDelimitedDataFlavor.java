// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.clipboard;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Plain text on the clipboard whose values are separated by tabs, as spreadsheets copy cells.
 */
public final class TabDelimitedDataFlavor
{
    private TabDelimitedDataFlavor()
    {
    }

    /**
     * True when the clipboard holds text with at least one tab in it.
     */
    public static boolean clipboardContainsTabDelimitedValues()
    {
        if (getBestTextFlavor() == null || GraphicsEnvironment.isHeadless())
        {
            return false;
        }
        try
        {
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                return false;
            }
            String text = (String)contents.getTransferData(DataFlavor.stringFlavor);
            return text != null && text.indexOf('\t') >= 0;
        }
        catch (IllegalStateException | UnsupportedFlavorException | IOException e)
        {
            return false;
        }
    }

    /**
     * The text flavor on the clipboard that reads best as text, or null when there is no text.
     */
    public static DataFlavor getBestTextFlavor()
    {
        return DataFlavor.selectBestTextFlavor(ClipboardFlavors.available());
    }
}
