/*
 * Each test gets a fresh document with an empty Sales matrix, since JUnit creates a new instance
 * for every test method. The test opens the document and fetches the ConvertDataLink action from
 * the registry for the frame's action context. linkToSales gives the matrix categories and items
 * tagged with import names, plus a DataLink from a headed CSV into an OLAP sink. convert fires the
 * action off the test thread and polls for the problems dialog. The tests then read the dialog's
 * labels and buttons, press OK or Cancel, and check the matrix's properties, its aggregated source
 * and a cell value; close disposes the frame after each test.
 */
package com.sytalin.dataimport.ui.internal.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.ui.internal.StartedPlugins;
import com.sytalin.datalink.core.iapi.DataLink;
import com.sytalin.datalink.core.iapi.sink.olap.ColumnDefinition;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.datalink.core.iapi.sink.olap.OLAP2DDataSink;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.engine.internal.Model;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Convert, picked from the tab menu of a matrix that has a data link, checks the link, lists
 * the problems, and on OK rewrites the matrix as an import matrix.
 */
@ExtendWith(StartedPlugins.class)
class ConvertDataLinkActionTest
{
    /**
     * JUnit injects a new temporary directory for each test.
     */
    @TempDir
    Path dir;

    private final ModelDocument document = new ModelDocument("Linked");
    private final Matrix matrix = (Matrix)((Model)document.getModel()).createEmptyMatrix("Sales");
    private final Category region = new Category("Region");
    private final Category measures = new Category("Measures");
    private ModelFrame frame;

    @AfterEach
    void close() throws Exception
    {
        // Disposes the frame, opened by convert or by the test itself, on the event thread.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Links the matrix, the way an OLAP import leaves it, to a CSV file of sales by region: the
     * Region category to the Region column, and Measures (the item category) summing Amount and
     * asking for the product of Units.
     */
    private void linkToSales() throws Exception
    {
        // North appears in two rows, with Amount 10 and 5, and South in one row with 20; after
        // conversion, SUM of Amount for North is 15.
        Path file = Files.writeString(dir.resolve("sales.csv"), "Region,Amount,Units\nNorth,10,1\nSouth,20,2\nNorth,5,3\n");
        XDelimitedText2DDataSource text = XDelimitedText2DDataSource.cFactory.create();
        text.setURL(file.toUri().toURL());
        text.setFirstRowIsHeaders(true);
        // Import names tie each category and item to a CSV column or cell value.
        region.set(ImportPropertyKeys.cImportNameKey, "Region");
        for (String name : List.of("North", "South"))
            region.addItem(name).set(ImportPropertyKeys.cImportNameKey, name);
        measures.set(ImportPropertyKeys.cImportNameKey, "__ItemCategory");
        for (String[] item : new String[][] { { "Amount", "Sum" }, { "Units", "Product" } })
        {
            QItem dataItem = measures.addItem(item[0]);
            dataItem.set(ImportPropertyKeys.cImportNameKey, item[0]);
            // Each data item records its summarization type; Product is the one the conversion
            // warns about.
            dataItem.set(ImportPropertyKeys.cImportItemTypeKey, item[1]);
        }
        matrix.addCategory(region);
        matrix.addCategory(measures);
        // The link reads the text source into an OLAP sink with no column definitions, whose item
        // category is measures.
        matrix.set(DataLink.cDataLinkConfigurationProperty,
            new DataLink(text, new OLAP2DDataSink(new ColumnDefinition[0], measures, true, false, false)));
    }

    /**
     * Picks Convert from the tab menu, as the user does, and returns the problems dialog it shows.
     */
    private SubxDialog convert() throws Exception
    {
        frame = Application.instance().openDocument(document);
        AtomicReference<Action> action = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> action.set(ActionRegistry.instance().getAction("ConvertDataLink",
            frame.getActionContext())));
        // A linked matrix must make the action enabled before it is fired.
        assertTrue(action.get().isEnabled());
        // invokeLater, because the action shows a modal dialog that would block an invokeAndWait
        // until someone closes it.
        SwingUtilities.invokeLater(() -> action.get().actionPerformed(new ActionEvent(frame, 0, "ConvertDataLink")));
        // Polls up to 100 times at 50 ms, about five seconds, for the first showing SubxDialog,
        // and fails if none appears.
        for (int i = 0; i < 100; i++)
        {
            Thread.sleep(50);
            for (Window window : Window.getWindows())
                if (window instanceof SubxDialog && window.isShowing())
                    return (SubxDialog)window;
        }
        throw new AssertionError("No problems dialog");
    }

    /**
     * Recursively collects texts of components of the given type; the cast assumes the type is
     * JLabel or AbstractButton, or a subclass of one.
     */
    private static List<String> texts(Container container, Class<?> type)
    {
        List<String> texts = new ArrayList<>();
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
                texts.add(c instanceof JLabel ? ((JLabel)c).getText() : ((AbstractButton)c).getText());
            // Labels and buttons are Containers too, so their children are searched as well.
            if (c instanceof Container)
                texts.addAll(texts((Container)c, type));
        }
        return texts;
    }

    @Test
    void warningsLetTheUserConvertTheMatrix() throws Exception
    {
        linkToSales();
        SubxDialog dialog = convert();
        assertTrue(texts(dialog.getContentPane(), JLabel.class).stream()
            .anyMatch(t -> t.contains("\"Product\" of the data item \"Units\" is not supported")));
        SwingUtilities.invokeAndWait(() -> ((DialogContentPane)dialog.getContentPane()).performOKAction());
        // The rewrite may finish after the OK action returns, so this waits up to about five
        // seconds for the link property to be cleared.
        for (int i = 0; i < 100 && matrix.get(DataLink.cDataLinkConfigurationProperty) != null; i++)
            Thread.sleep(50);
        // An empty task on the event thread lets events queued before it run first.
        SwingUtilities.invokeAndWait(() -> { });

        assertNull(matrix.get(DataLink.cDataLinkConfigurationProperty));
        QAggregationMatrix aggregation = QAggregationMatrix.getAggregationMatrix(matrix);
        assertTrue(XAggregatedDataSourceManager.cFactory.getManager(document.getModel()).getDataSources()
            .contains(aggregation.getDataSource()));
        // The fields are the CSV header names in column order, because the first row was marked as
        // headers.
        assertEquals(List.of("Region", "Amount", "Units"), aggregation.getDataSource().getTable().getAvailableFields()
            .stream().map(f -> f.getName()).toList());
        // Region is now quantized on the Region field.
        assertEquals("Region", region.get(Properties.cQuantizedCategoryStateProperty).getField().getName());
        assertEquals(measures, aggregation.getDataItemCategory().getCategory());
        // Amount, item 0, gets the SUM summarizer.
        assertEquals("SUM of Amount", measures.getItemAt(0).get(Properties.cDataItemStateProperty).toString());
        // No summarizer multiplies: Units is left without one, as the warning said.
        assertNull(measures.getItemAt(1).get(Properties.cDataItemStateProperty));
        // The cell for North and Amount sums the rows 10 and 5, giving 15.0.
        assertEquals(15.0, ((Number)matrix.getCellValue(List.of(region.getItemAt(0), measures.getItemAt(0)))).doubleValue());
        // After conversion, the measures category's view no longer shows the Summarization Method
        // descriptor.
        assertFalse(document.getModelingMatrixViewFor(matrix).getProjection().getVisibleItemDescriptors(measures)
            .contains("Summarization Method"));
        // With the link removed, the action is no longer offered.
        assertFalse(ActionRegistry.instance().getAction("ConvertDataLink", frame.getActionContext()).isEnabled());
    }

    @Test
    void anErrorBlocksTheConversion() throws Exception
    {
        linkToSales();
        // Two categories with cDefaultUnmappedIndexKey set to -1 bring up the error about more
        // than one history category.
        for (String history : List.of("Year", "Month"))
        {
            Category category = new Category(history);
            category.set(ImportPropertyKeys.cImportNameKey, history);
            category.set(ImportPropertyKeys.cDefaultUnmappedIndexKey, -1);
            matrix.addCategory(category);
        }
        SubxDialog dialog = convert();
        assertTrue(texts(dialog.getContentPane(), JLabel.class).stream()
            .anyMatch(t -> t.contains("more than one history category")));
        // With an error, the dialog offers Cancel as its only button.
        assertEquals(List.of("Cancel"), texts(dialog.getContentPane(), AbstractButton.class));
        SwingUtilities.invokeAndWait(() -> ((DialogContentPane)dialog.getContentPane()).performCancelAction());
        SwingUtilities.invokeAndWait(() -> { });

        // Cancel leaves everything unchanged: the link stays, the matrix has no source, and Region
        // has no quantized state.
        assertNotNull(matrix.get(DataLink.cDataLinkConfigurationProperty));
        assertNull(QAggregationMatrix.getAggregationMatrix(matrix).getDataSource());
        assertNull(region.get(Properties.cQuantizedCategoryStateProperty));
    }

    @Test
    void offeredOnlyForALinkedMatrixInADocumentThatCanImport() throws Exception
    {
        frame = Application.instance().openDocument(document);
        SwingUtilities.invokeAndWait(() -> {
            // Without a link the action is disabled.
            assertFalse(ActionRegistry.instance().getAction("ConvertDataLink", frame.getActionContext()).isEnabled());
            // A DataLink with a null source and sink is enough to enable the action.
            matrix.set(DataLink.cDataLinkConfigurationProperty, new DataLink(null, null));
            assertTrue(ActionRegistry.instance().getAction("ConvertDataLink", frame.getActionContext()).isEnabled());
            // Forbidding imports disables it again, even though the link remains.
            document.setImportAllowed(false);
            assertFalse(ActionRegistry.instance().getAction("ConvertDataLink", frame.getActionContext()).isEnabled());
        });
    }
}
