/*
 * Opens one new document on the event thread before the test and disposes its frame afterwards,
 * keeping the frame in a static holder that the setup, the test and the teardown all read. The
 * test checks the View menu's first item: which action supplies it, that it is enabled, and that
 * clicking it shows the data browser tool pane.
 */
package com.sytalin.dataimport.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.sytalin.dataimport.ui.internal.actions.ShowDataBrowserPaneAction;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The plug-in's start joins its data browser tool pane to the host's View menu.
 */
@ExtendWith(StartedPlugins.class)
class PluginActionsTest
{
    private static final AtomicReference<ModelFrame> frame = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.set(Application.instance().openNewDocument()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.get().getFrame().dispose());
    }

    @Test
    void viewMenuShowsTheDataBrowserPane() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // The View menu is taken by position 3, and the name assertion below fails if the menu
            // bar order differs.
            JMenu view = frame.get().getFrame().getJMenuBar().getMenu(3);
            assertEquals("View", view.getName());
            // Selects the menu, as opening it would, before its first item is read.
            view.setSelected(true);
            JMenuItem item = view.getItem(0);
            assertEquals(ShowDataBrowserPaneAction.class, providerOf(item.getName()));
            // A new model has no sources, but may use them: the pane can be shown.
            assertTrue(item.isEnabled());
            // The pane must start hidden, so the next assertion shows that the click, not the
            // setup, opened it.
            assertFalse(frame.get().isToolPaneShowing(ShowDataBrowserPaneAction.cDataBrowserToolPane));
            item.doClick();
            assertTrue(frame.get().isToolPaneShowing(ShowDataBrowserPaneAction.cDataBrowserToolPane));
        });
    }

    /**
     * Looks the action up by the item's name in the frame's action context and returns its
     * provider's class, so the item is identified by the action behind it rather than by its text.
     */
    private static Class<?> providerOf(String actionName)
    {
        return ActionRegistry.instance().getAction(actionName, frame.get().getActionContext()).getProvider().getClass();
    }
}
