package com.sytalin.dataimport.example;

import com.sytalin.ui.internal.Application;

import javax.swing.SwingUtilities;

/**
 * Starts the host application's stand-in as the host would: the core plug-in, then the UI plug-in,
 * then a window on a new, empty model document.
 */
public final class HostExample
{
    private HostExample()
    {
    }

    public static void main(String[] args) throws Exception
    {
        new com.sytalin.dataimport.core.internal.Plugin().start();
        new com.sytalin.dataimport.ui.internal.Plugin().start();
        SwingUtilities.invokeLater(() -> Application.instance().openNewDocument());
    }
}
