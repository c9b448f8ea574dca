/*
 * Tests data items, their summarizers and category descriptors in the import configurator. A
 * single frame is started once for all tests. Before each test, sales data is imported, region is
 * dropped onto the rows and amount is made a data item. makeDescriptor runs the tree's field menu
 * for named fields, and runDescriptorAction right-clicks a row-header cell and then runs a
 * registry action. Each helper answers any summarizer dialog with the given choice and returns the
 * messages shown.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.answeringDialogs;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.click;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.fields;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuManager;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.ui.internal.QueryResultHeaderDropTarget;
import com.sytalin.dataimport.ui.internal.actions.Messages;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.spreadsheet.CategoryTileContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Data items made from fields, their summarizers, and item descriptors of a category.
 */
class ConfigureImportDataItemsTest
{
    private static ModelFrame frame;
    private ConfigureMatrixImportPanel panel;
    private DataSourceTree tree;
    private QMatrix matrix;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    /**
     * Sales imported, region dragged onto the rows of the workspace's grid, amount double-clicked.
     */
    @BeforeEach
    void open(@TempDir Path dir) throws Exception
    {
        DataImportMatrixViewUI view = ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES, pane -> {});
        matrix = view.getDocumentView().getMatrix();
        panel = (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
        tree = panel.treeComponent.dataTree;
        fields(tree);
        CategoryTileContainer rows = ConfigureImportFixture.find(panel.configurator, CategoryTileContainer.class,
            axis -> axis.getAxis() == Axis.ROW);
        ConfigureImportFixture.waitFor(rows::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            panel.configurator.drop(ConfigureImportFixture.drag(tree, "region"), rows, new Point(2, 2), DropAction.COPY);
            tree.invokeDoubleClickAction(pathOf(tree, "amount"));
            panel.treeComponent.updateMatrix();
        });
    }

    /**
     * Makes descriptors of the fields through the tree's field menu; returns the messages shown.
     */
    private List<String> makeDescriptor(String summarizer, String... fields) throws Exception
    {
        // Turns each field name into the tree node at its path, in the order given.
        List<IAggregationField> selected = List.of(fields).stream()
            .map(f -> (IAggregationField)pathOf(tree, f).getLastPathComponent()).toList();
        // The field menu's second entry is taken as the descriptor command, so its position must
        // not change.
        return answeringDialogs(() -> ((JMenuItem)panel.treeComponent.getContextMenu(List.copyOf(selected)).getComponent(1)).doClick(),
            pane -> ConfigureImportFixture.choose(pane, summarizer));
    }

    /**
     * Runs the action of the descriptor menu of the first row's descriptor in the header column.
     */
    private List<String> runDescriptorAction(int column, String action, String summarizer) throws Exception
    {
        return answeringDialogs(() -> {
            JTable header = (JTable)panel.configurator.getMatrixGrid().getRowHeader();
            // Clicks two pixels inside the first row's cell of the given header column.
            Rectangle bounds = header.getCellRect(0, column, true);
            click(header, bounds.x + 2, bounds.y + 2, MouseEvent.BUTTON3);
            // The right-click opens a popup, which is closed here, and the action is run from the
            // registry instead of through the menu.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            ActionRegistry.instance().getAction(action, panel.configurator).actionPerformed(null);
        }, pane -> ConfigureImportFixture.choose(pane, summarizer));
    }

    @Test
    void dataItemSummarizerAndDescriptors() throws Exception
    {
        assertEquals(List.of("North", "South", "East"), ConfigureImportFixture.names(matrix.getCategories().get(0).getItems()));
        assertEquals(40.0, cell(matrix, item(matrix, 0, "North"), item(matrix, 1, "amount")));

        // The item menu's summarizer submenu, on the amount column picked by its header.
        SwingUtilities.invokeAndWait(() -> {
            // A left-click on the body's header at (5, 5) picks the first column, which is the
            // amount item.
            click(panel.configurator.getMatrixGrid().getBody().getTableHeader(), 5, 5, MouseEvent.BUTTON1);
            // Finds the summarizer submenu's configuration by name, failing if it is absent, and
            // clicks its "Average" entry.
            JMenu menu = (JMenu)MenuManager.instance().getMenuConfigurations("Item").stream()
                .filter(c -> c.getName().equals("summarizer_menu")).findFirst().orElseThrow()
                .createComponent(panel.configurator);
            for (Component c : menu.getMenuComponents())
            {
                if (((JMenuItem)c).getText().equals("Average"))
                {
                    ((JMenuItem)c).doClick();
                }
            }
            // Without updateMatrix the new summarizer would not show in the cell values.
            panel.treeComponent.updateMatrix();
        });
        assertEquals(13.5, cell(matrix, item(matrix, 0, "South"), item(matrix, 1, "amount")));

        // Descriptors of product, shown in the row header; renamed, refused a label there, removed.
        makeDescriptor("First Value", "product");
        makeDescriptor("Count", "product");
        SwingUtilities.invokeAndWait(() -> panel.treeComponent.updateMatrix());
        // The same list is checked again after the changes below, so the test expects it to
        // reflect them.
        List<String> descriptors = matrix.getCategories().get(0).getDescriptors();
        // Each label is the field name followed by the summarizer in parentheses, in the order the
        // descriptors were made.
        assertEquals(List.of("product (FIRST)", "product (COUNT)"), descriptors);
        JTable header = (JTable)panel.configurator.getMatrixGrid().getRowHeader();
        // Header column 0 holds the item name, and columns 1 and 2 hold the two descriptors.
        assertEquals(List.of("North", "Apples", "2"), List.of(header.getValueAt(0, 0), header.getValueAt(0, 1), header.getValueAt(0, 2)));
        // Changing the first descriptor to Count would repeat the label "product (COUNT)", so it
        // is refused with a message naming that label and the category.
        assertEquals(List.of(MessageFormat.format(Messages.getString("ConfigureImportDescriptorAction_UnableToModifyMessage"),
            "product (COUNT)", "region")), runDescriptorAction(1, "ConfigureImportDescriptor", "Count"));
        // After this step the first descriptor is Maximum and the second, the Count one, is
        // removed, which leaves "product (MAX)".
        runDescriptorAction(1, "ConfigureImportDescriptor", "Maximum");
        runDescriptorAction(2, "RemoveImportDescriptor", null);
        SwingUtilities.invokeAndWait(() -> panel.treeComponent.updateMatrix());
        assertEquals(List.of("product (MAX)"), descriptors);
        assertEquals("Pears", header.getValueAt(0, 1));
    }

    @Test
    void fieldDroppedOnTheRowHeaderBecomesADescriptor() throws Exception
    {
        // A field dropped on the row header gets the First summarizer when no dialog chooses one.
        SwingUtilities.invokeAndWait(() -> new QueryResultHeaderDropTarget().drop(ConfigureImportFixture.drag(tree, "product"),
            panel.configurator.getMatrixGrid().getRowHeader(), new Point(2, 2), DropAction.COPY));
        assertEquals(List.of("product (FIRST)"), matrix.getCategories().get(0).getDescriptors());
    }

    @Test
    void descriptorRulesOfTheFieldMenu() throws Exception
    {
        // Fields whose default summarizer they do not share start at their first common one.
        makeDescriptor(null, "amount", "product");
        assertEquals(List.of("amount (COUNT)", "product (COUNT)"), matrix.getCategories().get(0).getDescriptors());

        // A label the category has already is refused, and no descriptor of the drop is added.
        assertEquals(List.of(MessageFormat.format(
            com.sytalin.dataimport.ui.internal.matrix.Messages.getString("ConfigureMatrixImportPanel.1"), "product (COUNT)",
            "region")), makeDescriptor("Count", "region", "product"));
        assertEquals(List.of("amount (COUNT)", "product (COUNT)"), matrix.getCategories().get(0).getDescriptors());

        // A table selected after a field leaves the field menu to the field.
        IAggregationField amount = (IAggregationField)pathOf(tree, "amount").getLastPathComponent();
        // Adding the field's table after the field must not change the menu, so both menus have
        // the same number of entries.
        SwingUtilities.invokeAndWait(() -> assertEquals(panel.treeComponent.getContextMenu(List.of(amount)).getComponentCount(),
            panel.treeComponent.getContextMenu(List.of(amount, amount.getTable())).getComponentCount()));
    }
}
