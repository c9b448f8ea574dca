/*
 * Tests the XML import panel: the element tree read from a file, choosing elements and attributes
 * as columns, keeping the tree and preview selections in step, removing columns, and importing.
 * onOrdersFile writes a file of three orders, opens a document, builds the pane from the XML
 * provider and points the panel at the file. It runs the test on the event thread and disposes the
 * frame afterwards. The frame, pane and panel fields carry this state to the tests and to the
 * helpers select, doubleClick and button.
 */
package com.sytalin.dataimport.ui.internal.source.xml;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.columnNames;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.iapi.xml.MetaDataElement;
import com.subx.general.data.core.internal.xml.XMLDataSource;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.internal.StartedPlugins;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * An XML file imported through the XML panel of the import dialog.
 */
@ExtendWith(StartedPlugins.class)
class XMLImportTest
{
    /**
     * The directory is static, so all tests share it, and onOrdersFile rewrites orders.xml there
     * each time.
     */
    @TempDir
    static Path dir;

    private ModelFrame frame;
    private CreateDataSourcePane pane;
    private XMLDataSourcePanel panel;

    @Test
    void chosenElementsAndAttributesBecomeColumnsAndAreImported() throws Exception
    {
        onOrdersFile(() -> {
            // The element tree of the file, with the attributes before the child elements.
            MetaDataElement order = panel.root.findElement("/orders/order");
            assertEquals("orders", panel.root.getName());
            assertTrue(order.isRepeating());
            assertEquals(List.of("@id", "customer", "amount"), childNames(order));
            assertFalse(pane.canPerformOKAction(), "no column chosen");

            // The double-click adds @id as a column. customer and amount are then selected
            // together and added with the Add button.
            doubleClick(order.findElement("/orders/order/@id"));
            select(order.findElement("/orders/order/customer"), order.findElement("/orders/order/amount"));
            pane.update();
            button("XMLDataSourcePanel.AddTip").doClick();

            JTable table = panel.previewPanel.getTable();
            // The attribute's column is named "id", without the "@" of its tree name.
            assertEquals(List.of("id", "customer", "amount"), columnNames(table));
            // One row per order, after the row of column types.
            assertEquals(4, table.getRowCount());
            assertEquals("Cid", table.getValueAt(3, 1));
            assertTrue(pane.canPerformOKAction());

            pane.performOKAction();
            // The document had no matrix before, so the import is the first, and its inner source
            // lists the three chosen fields in order.
            XMLDataSource imported = (XMLDataSource)((XTwoDimensionalDataAggregatedDataSource)QAggregationMatrix
                .getAggregationMatrix(frame.getModel().getMatrices().get(0)).getDataSource()).getDataSource();
            List<String> fields = new ArrayList<>();
            for (IField field : imported.getDescription())
            {
                fields.add(field.getName());
            }
            assertEquals(List.of("id", "customer", "amount"), fields);
        });
    }

    @Test
    void treeAndColumnsAreKeptInStepAndColumnsAreRemoved() throws Exception
    {
        onOrdersFile(() -> {
            MetaDataElement order = panel.root.findElement("/orders/order");
            MetaDataElement customer = order.findElement("/orders/order/customer");
            // Adding the order element adds every node under it as a column at once.
            panel.doAddNode(order);
            JTable table = panel.previewPanel.getTable();
            assertEquals(List.of("id", "customer", "amount"), columnNames(table));
            assertFalse(panel.canAddNodes(), "nothing selected");

            // An element selects the columns of everything under it.
            select(order);
            assertArrayEquals(new int[] {0, 1, 2}, table.getSelectedColumns());
            assertFalse(panel.canAddNodes(), "all its nodes are columns already");

            // A column selects its node, and stays selected while the preview follows.
            table.setColumnSelectionInterval(1, 1);
            assertEquals(customer, panel.tree.getSelectionPath().getLastPathComponent());
            assertArrayEquals(new int[] {1}, table.getSelectedColumns());
            pane.update();
            // Removing the selected column drops customer from the preview. Once customer is
            // selected in the tree, it can be added again.
            button("XMLDataSourcePanel.RemoveTip").doClick();
            assertEquals(List.of("id", "amount"), columnNames(table));
            select(customer);
            assertTrue(panel.canAddNodes(), "customer can be added again");

            select(order);
            // With order selected, removing drops all of its columns, which leaves nothing to
            // import.
            panel.removeNodes();
            assertEquals(0, table.getColumnCount());
            assertFalse(pane.canPerformOKAction(), "no column left");
        });
    }

    /**
     * Opens a document and the import pane as the XML item of the import menu builds it, and
     * chooses a file of three orders.
     */
    private void onOrdersFile(Runnable test) throws Exception
    {
        Path file = dir.resolve("orders.xml");
        Files.writeString(file, "<orders><order id='1'><customer>Ann</customer><amount>2.5</amount></order>"
            + "<order id='2'><customer>Bob</customer><amount>4</amount></order>"
            + "<order id='3'><customer>Cid</customer><amount>1</amount></order></orders>");
        SwingUtilities.invokeAndWait(() -> {
            frame = Application.instance().openNewDocument();
            try
            {
                for (DataSourceProvider<?> provider : QDataSourceRegistry.getInstance(frame.getDocument())
                    .get2DDataSourceProviders())
                {
                    if (provider.getId().equals("xml-data-source"))
                    {
                        pane = new CreateDataSourcePane(frame,
                            ((TwoDimensionalDataSourceProvider)provider).createSource(), provider.getLabel());
                    }
                }
                panel = findAll(pane, XMLDataSourcePanel.class).get(0);
                panel.setURL(new SubxURL(file.toFile()));
                test.run();
            }
            finally
            {
                frame.getFrame().dispose();
            }
        });
    }

    private void select(MetaDataElement... elements)
    {
        TreePath[] paths = new TreePath[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            // The path is built from the root with at most one level between, so it holds for
            // elements up to two levels below it. order, whose parent is the root, gets {root,
            // order}, and customer gets {root, order, customer}.
            paths[i] = new TreePath(elements[i].getParent().getParent() == null
                ? new Object[] {panel.root, elements[i]}
                : new Object[] {panel.root, elements[i].getParent(), elements[i]});
        }
        panel.tree.setSelectionPaths(paths);
    }

    private void doubleClick(MetaDataElement element)
    {
        select(element);
        Rectangle bounds = panel.tree.getPathBounds(panel.tree.getSelectionPath());
        // Only a MOUSE_CLICKED event with a click count of 2 is sent, 2 pixels inside the selected
        // row's bounds, with no press or release.
        panel.tree.dispatchEvent(new MouseEvent(panel.tree, MouseEvent.MOUSE_CLICKED, 0, 0, bounds.x + 2,
            bounds.y + 2, 2, false, MouseEvent.BUTTON1));
    }

    private AbstractButton button(String tipKey)
    {
        for (AbstractButton button : findAll(panel, AbstractButton.class))
        {
            // Buttons are found by the tooltip text of the message key. If none matches, an
            // AssertionError naming the key is thrown.
            if (Messages.getString(tipKey).equals(button.getToolTipText()))
            {
                return button;
            }
        }
        throw new AssertionError(tipKey);
    }

    private static List<String> childNames(MetaDataElement element)
    {
        List<String> names = new ArrayList<>();
        // The tree children are read by index, so the names come back in the order the tree lists
        // them.
        for (int i = 0; i < element.getChildCount(); i++)
        {
            names.add(((MetaDataElement)element.getChildAt(i)).getName());
        }
        return names;
    }
}
