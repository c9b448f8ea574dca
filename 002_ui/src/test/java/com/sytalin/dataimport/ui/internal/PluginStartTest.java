/*
 * Opens a new document on the event thread and finds the Data menu through the managed menu bar's
 * path. It then compares the import submenu's item texts with a list built from the document's
 * registry: the label of each 2D source provider in registry order, then the clipboard action's
 * label. It also checks that the fixed-width factory is not offered and that the provider labels
 * already come sorted. The frame is disposed in finally, so a failed assertion does not leave a
 * window open for later test classes.
 */
package com.sytalin.dataimport.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.general.ui.iapi.config.ManagedMenuBar;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.ui.internal.actions.ImportFromClipboardAction;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The host starts the core and the UI plug-in, opens a document, and its Data menu holds
 * the import submenu.
 */
@ExtendWith(StartedPlugins.class)
class PluginStartTest
{
    @Test
    void dataMenuListsTheSourceTypesThenTheClipboard() throws Exception
    {
        // Carries the frame created on the event thread back to the test thread.
        AtomicReference<ModelFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> frame.set(Application.instance().openNewDocument()));
        try
        {
            ManagedMenuBar menuBar = (ManagedMenuBar)frame.get().getFrame().getJMenuBar();
            JMenu data = (JMenu)menuBar.getMenuFromPath("sytalin-window/Data");
            // The import submenu must be the first component of Data.
            JMenu importMenu = (JMenu)data.getMenuComponent(0);
            assertEquals("data_import_menu", importMenu.getName());

            List<String> expected = new ArrayList<>();
            for (DataSourceProvider<?> provider : QDataSourceRegistry.getInstance(frame.get().getDocument())
                .get2DDataSourceProviders())
            {
                expected.add(provider.getLabel());
            }
            // The clipboard entry is expected last, after every provider.
            expected.add(ImportFromClipboardAction.label);
            List<String> items = new ArrayList<>();
            for (Component item : importMenu.getMenuComponents())
            {
                // The cast assumes each component of the submenu is a JMenuItem; a separator here
                // would throw ClassCastException.
                items.add(((JMenuItem)item).getText());
            }
            assertEquals(expected, items);
            // The fixed-width factory is known to the global 2D registry, yet its label must not
            // be among the menu items.
            assertFalse(items.contains(TwoDimensionalDataSourceRegistry.instance().findFactory("fixed-width-data-source").getLabel()));
            // Drops the trailing clipboard label and compares the provider labels with a sorted
            // copy, so the registry must return them in label order; labels B then A would fail,
            // since the sorted copy is A then B.
            assertEquals(expected.subList(0, expected.size() - 1).stream().sorted().toList(),
                expected.subList(0, expected.size() - 1));
        }
        finally
        {
            SwingUtilities.invokeAndWait(() -> frame.get().getFrame().dispose());
        }
    }
}
