// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.clipboard;

import com.subx.general.core.api.notification.AbstractNotifier;
import com.subx.general.core.api.notification.IListener;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * The system clipboard, telling its listeners when its contents change. Without a display a
 * clipboard of the program's own stands in for it.
 */
public final class SystemClipboard extends AbstractNotifier
{
    public interface Listener extends IListener
    {
        void clipboardChanged(SystemClipboard sender);
    }

    private static SystemClipboard cInstance;

    private final Clipboard clipboard;

    private SystemClipboard(Clipboard clipboard)
    {
        this.clipboard = clipboard;
        clipboard.addFlavorListener(e -> fireClipboardChanged());
    }

    public static synchronized SystemClipboard instance()
    {
        if (cInstance == null)
        {
            Clipboard clipboard = GraphicsEnvironment.isHeadless()
                ? new Clipboard("local")
                : Toolkit.getDefaultToolkit().getSystemClipboard();
            cInstance = new SystemClipboard(clipboard);
        }
        return cInstance;
    }

    /**
     * @return what the clipboard holds, or null when it is empty
     */
    public Transferable getContents()
    {
        return clipboard.getContents(this);
    }

    /**
     * @return the contents in the flavor's representation class
     */
    public Object getData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        return clipboard.getData(flavor);
    }

    private void fireClipboardChanged()
    {
        for (Listener listener : getListenerArray(Listener.class))
        {
            listener.clipboardChanged(this);
        }
    }
}
