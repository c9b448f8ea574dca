/*
 * Checks that text on the clipboard can be imported into a new document, both through the import
 * menu's clipboard item and through Edit > Paste. Before each test a fresh document frame is
 * opened on the event thread, and after each test it is disposed. A test puts text on the system
 * clipboard with setClipboard and asks isEnabled for the action's state. It then starts the action
 * through importThroughDialog, which waits for the modal source dialog and presses OK.
 * importedRows reads the records back from the first matrix's source.
 */
package com.sytalin.dataimport.ui.internal.actions;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.actionable.ICanCopyPaste;
import com.subx.general.core.api.operation.IOperation;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.iapi.text.XClipboardText2DDataSource;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.actions.ContextActionWrapper;
import com.subx.general.ui.iapi.config.ManagedMenuBar;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.iapi.clipboard.CSVDataFlavor;
import com.sytalin.dataimport.ui.internal.StartedPlugins;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * CSV or tab-delimited text on the clipboard imported from the import menu's clipboard item,
 * or by a paste where no ordinary paste is possible.
 */
@ExtendWith(StartedPlugins.class)
class TextImportClipboardTest
{
    private ModelFrame frame;

    @BeforeEach
    void open() throws Exception
    {
        // invokeAndWait assigns the frame before the test body runs, so the tests never see a null
        // frame.
        SwingUtilities.invokeAndWait(() -> frame = Application.instance().openNewDocument());
    }

    @AfterEach
    void close() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.getFrame().dispose());
    }

    @Test
    void csvOnTheClipboardIsImportedFromTheMenuItem() throws Exception
    {
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The import menu is taken as the first entry of the Data menu, and the clipboard item
            // as that menu's last entry, so any change to the menu order picks a different item.
            JMenu data = (JMenu)((ManagedMenuBar)frame.getFrame().getJMenuBar()).getMenuFromPath("sytalin-window/Data");
            JMenu importMenu = (JMenu)data.getMenuComponent(0);
            item.set((JMenuItem)importMenu.getMenuComponent(importMenu.getMenuComponentCount() - 1));
        });
        // Plain text only, with no delimiters and no CSV flavor, leaves the clipboard item
        // disabled.
        setClipboard("just some words\n", false);
        assertFalse(isEnabled(item.get().getAction()));
        setClipboard("region,product,amount\nNorth,Apples,10\nSouth,Pears,20\n", true);
        assertTrue(isEnabled(item.get().getAction()));

        importThroughDialog(item.get()::doClick);
        // The header line gives no row, and the amounts are compared as numbers, not as the
        // strings "10" and "20".
        assertEquals(List.of(List.of("North", "Apples", 10), List.of("South", "Pears", 20)), importedRows());
    }

    @Test
    void editPasteWhereNoOrdinaryPasteIsPossibleImportsTabDelimitedText() throws Exception
    {
        // Edit > Paste, as the plug-in's start replaces it; the frame's paste target is the model browser.
        AtomicReference<JMenuItem> paste = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenu edit = (JMenu)((ManagedMenuBar)frame.getFrame().getJMenuBar()).getMenuFromPath("sytalin-window/Edit");
            edit.setSelected(true);
            // The paste item is found by its component name rather than by its position in the
            // Edit menu.
            for (Component item : edit.getMenuComponents())
                if ("EditPaste".equals(item.getName()))
                    paste.set((JMenuItem)item);
        });
        // The tab-delimited text is offered only as a plain string, yet paste is enabled because
        // the frame's paste target cannot take it as an ordinary paste.
        setClipboard("region\tamount\nNorth\t10\nEast\t4\n", false);
        assertTrue(isEnabled(paste.get().getAction()));

        importThroughDialog(paste.get()::doClick);
        assertEquals(List.of(List.of("North", 10), List.of("East", 4)), importedRows());
    }

    @Test
    void anOrdinaryPasteAlsoRunsWhereNoModelFrameIs() throws Exception
    {
        // Combines a text field with ICanCopyPaste, so that one object is the paste target for
        // either interface the action may ask for.
        class PasteTarget extends JTextField implements ICanCopyPaste
        {
        }
        PasteTarget target = new PasteTarget();
        IActionContext noFrame = new IActionContext()
        {
            @Override
            public <T> T getInterface(Class<T> type)
            {
                // Returns the target for any type it is an instance of and null for every other
                // type, so a lookup of a model frame finds nothing.
                return type.isInstance(target) ? type.cast(target) : null;
            }

            @Override
            public <T> T perform(String name, IOperation<T> operation)
            {
                try
                {
                    // Runs the operation directly, with the name ignored, and rethrows a checked
                    // failure unchecked so that the test fails.
                    return operation.perform();
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        };
        setClipboard("North", false);
        SwingUtilities.invokeAndWait(() -> new PasteToImportAction().performAction(noFrame, null));
        // The word landing in the field shows that the ordinary paste ran, not an import.
        assertEquals("North", target.getText());
    }

    private static boolean isEnabled(Action action) throws Exception
    {
        AtomicReference<Boolean> enabled = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            ((ContextActionWrapper<?>)action).update();
            enabled.set(action.isEnabled());
        });
        return enabled.get();
    }

    /**
     * Starts the import, which shows the modal dialog, then presses the dialog's OK.
     */
    private static void importThroughDialog(Runnable start) throws Exception
    {
        // invokeLater is used because the modal dialog blocks the event-thread call until it
        // closes, so invokeAndWait would never return here.
        SwingUtilities.invokeLater(start);
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        // Polls up to 100 times at 100 ms, about ten seconds. If no dialog appears, dialog stays
        // null and the next step fails with a NullPointerException.
        for (int i = 0; i < 100 && dialog.get() == null; i++)
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                {
                    // Only a visible dialog whose content pane is the data-source pane matches. If
                    // several match, the last one found wins.
                    if (window.isVisible() && window instanceof JDialog
                        && ((JDialog)window).getContentPane() instanceof CreateDataSourcePane)
                    {
                        dialog.set((JDialog)window);
                    }
                }
            });
        }
        SwingUtilities.invokeAndWait(() -> {
            CreateDataSourcePane pane = (CreateDataSourcePane)dialog.get().getContentPane();
            assertEquals("Clipboard", pane.getDataSourceName());
            pane.update();
            button(pane, "OK").doClick();
            // The dialog has to close during the same event-thread call that pressed OK.
            assertFalse(dialog.get().isVisible());
        });
    }

    private List<List<Object>> importedRows() throws Exception
    {
        // The casts require that the import created an aggregated source wrapping a clipboard text
        // source for the model's first matrix.
        XTwoDimensionalDataAggregatedDataSource source = (XTwoDimensionalDataAggregatedDataSource)QAggregationMatrix
            .getAggregationMatrix(frame.getModel().getMatrices().get(0)).getDataSource();
        ITwoDimensionalData data = ((XClipboardText2DDataSource)source.getDataSource()).getData(null);
        List<List<Object>> rows = new ArrayList<>();
        while (data.nextRecord())
        {
            Object[] row = new Object[data.getColumnCount()];
            // Fills the columns 0 to getColumnCount() - 1 of the current record, in order.
            Arrays.setAll(row, data::getColumn);
            rows.add(Arrays.asList(row));
        }
        return rows;
    }
    /**
     * Puts text on the system clipboard as plain text, and also as CSV when asked.
     */
    private static void setClipboard(String text, boolean csv)
    {
        // When CSV is asked for, the CSV flavor is listed ahead of the plain string flavor.
        DataFlavor[] flavors = csv ? new DataFlavor[] {CSVDataFlavor.cCSVDataFlavor, DataFlavor.stringFlavor}
            : new DataFlavor[] {DataFlavor.stringFlavor};
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
        {
            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                // A copy is returned so that a caller cannot change the flavors this transferable
                // reports.
                return flavors.clone();
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return Arrays.asList(flavors).contains(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
                // The string flavor gets the String itself. The one other flavor that can be
                // listed, CSV, gets the same text as bytes in the default charset. Unlisted
                // flavors throw.
                if (flavor.equals(DataFlavor.stringFlavor))
                {
                    return text;
                }
                if (isDataFlavorSupported(flavor))
                {
                    return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
                }
                throw new UnsupportedFlavorException(flavor);
            }
        }, null);
    }
}
