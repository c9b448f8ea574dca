// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.progress;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Runs something later on the Swing event thread on behalf of a component (the one whose state it
 * refreshes or whose window it opens a dialog over).
 */
public final class InvokeLaterRunner
{
    private InvokeLaterRunner()
    {
    }

    public static void invokeLater(Component owner, Runnable runnable)
    {
        SwingUtilities.invokeLater(runnable);
    }
}
