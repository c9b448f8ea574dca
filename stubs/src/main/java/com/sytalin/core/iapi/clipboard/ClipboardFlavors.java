// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.iapi.clipboard;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

/**
 * Reads which flavors the system clipboard offers.
 */
final class ClipboardFlavors
{
    private ClipboardFlavors()
    {
    }

    /**
     * @return the flavors on the system clipboard; none when there is no clipboard (headless) or
     *         it is busy
     */
    static DataFlavor[] available()
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return new DataFlavor[0];
        }
        try
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            return clipboard.getAvailableDataFlavors();
        }
        catch (IllegalStateException | SecurityException e)
        {
            return new DataFlavor[0];
        }
    }

    static boolean isAvailable(DataFlavor flavor)
    {
        for (DataFlavor f : available())
        {
            if (f.equals(flavor))
            {
                return true;
            }
        }
        return false;
    }
}
