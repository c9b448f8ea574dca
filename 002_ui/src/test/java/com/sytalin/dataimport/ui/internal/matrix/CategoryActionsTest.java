/*
 * Tests the category menu's actions on an import matrix. A single frame is started once for all
 * tests. Before each test, sales data is imported into a temporary directory, region is dropped
 * onto the rows, amount is double-clicked, the matrix is updated and the region tile is selected.
 * Menu items are built from the "Category" menu configurations for either the import configurator
 * or a given spreadsheet component. Dialogs shown during an action are collected with
 * answeringDialogs. Selection in the grid is set through select.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.answeringDialogs;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.fields;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.dataimport.ui.internal.actions.Messages;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Group;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.grid.MatrixGridComponent;
import com.sytalin.ui.internal.spreadsheet.CategoryTileContainer;
import com.sytalin.ui.internal.spreadsheet.StandAloneSpreadsheetComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.awt.Window;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The actions of the category menu (a right-click on a category's tile) of an import matrix.
 */
class CategoryActionsTest
{
    private static ModelFrame frame;
    private ConfigureMatrixImportPanel panel;
    private QMatrix matrix;
    private Category region;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    /**
     * Sales imported, region dragged onto the rows, amount double-clicked, updated; the region tile
     * selected.
     */
    @BeforeEach
    void open(@TempDir Path dir) throws Exception
    {
        DataImportMatrixViewUI view = ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES, pane -> {});
        matrix = view.getDocumentView().getMatrix();
        panel = (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
        DataSourceTree tree = panel.treeComponent.dataTree;
        fields(tree);
        CategoryTileContainer rows = find(panel.configurator, CategoryTileContainer.class, axis -> axis.getAxis() == Axis.ROW);
        // The drop needs the row container on screen, so setup waits until it is showing.
        ConfigureImportFixture.waitFor(rows::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            panel.configurator.drop(ConfigureImportFixture.drag(tree, "region"), rows, new Point(2, 2), DropAction.COPY);
            tree.invokeDoubleClickAction(pathOf(tree, "amount"));
            panel.treeComponent.updateMatrix();
        });
        // Region is taken as the matrix's first category, which assumes the drop onto the rows
        // made it first.
        region = (Category)matrix.getCategories().get(0);
        SwingUtilities.invokeAndWait(() -> panel.configurator.setSelectedCategory(region));
    }

    private JMenuItem categoryMenuItem(String action)
    {
        return categoryMenuItem(action, panel.configurator);
    }

    private static JMenuItem categoryMenuItem(String action, StandAloneSpreadsheetComponent tiles)
    {
        // Builds a fresh component for the first configuration whose action name matches, bound to
        // the given tiles. An unknown action name fails with an AssertionError naming it.
        for (MenuConfiguration configuration : MenuManager.instance().getMenuConfigurations("Category"))
            if (action.equals(configuration.getActionName()))
                return configuration.createComponent(tiles);
        throw new AssertionError(action);
    }

    private static JOptionPane optionPane()
    {
        // Returns the option pane of the first showing dialog, or null when no dialog shows, so
        // callers can poll on it.
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing())
                return find((JDialog)window, JOptionPane.class, pane -> true);
        return null;
    }

    private void select(QItem... items) throws Exception
    {
        MatrixGridComponent<?> grid = panel.configurator.getMatrixGrid();
        SwingUtilities.invokeAndWait(() -> {
            // The second argument is false only for the first item and true for the ones after it.
            for (int i = 0; i < items.length; i++)
                grid.selectNode(items[i], i > 0, false);
        });
    }

    @Test
    void readOnlyCategoryRefusesNewItemsAndRenames() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> categoryMenuItem("QuantizedCategoryReadOnly").doClick());
        assertTrue(region.getInterface(QQuantizedCategory.class).isReadOnly());

        select(region.getFirstItem());
        // Adding an item to the read-only category shows exactly this one message and leaves the
        // item list unchanged.
        assertEquals(List.of("This category has been marked read-only"), answeringDialogs(() -> ActionRegistry.instance()
            .getAction("NewItem", panel.configurator).actionPerformed(null), pane -> {}));
        assertEquals(List.of("North", "South", "East"), names(region.getItems()));
        // Renaming an item of the read-only category is refused by the model itself, not only by
        // the action.
        assertThrows(IllegalStateException.class, () -> region.getFirstItem().setName("Norte"));
    }

    @Test
    void ungroupAsksThenRemovesTheGroupingLevel() throws Exception
    {
        // Region grouped by product, as a converted matrix leaves it.
        IAggregationField product = QAggregationMatrix.getAggregationMatrix(matrix).getDataSource().getTable().getField("product");
        List<QItem> items = region.getItems();
        // The first two items are grouped and given a grouping field. The category is then given a
        // grouping list, so the group looks like one left by a converted matrix.
        Group apples = region.group(items.subList(0, 2), "Apples");
        apples.set(Properties.GROUPING_FIELD_PROPERTY, product);
        QuantizedField grouping = new QuantizedField(product, (IQuantizer)product.getDefaultQuantizer().create());
        region.set(Properties.CATEGORY_GROUPINGS_PROPERTY, List.of(grouping));

        select(items.get(0), items.get(1));
        // Ungrouping a grouped level asks one question, which names the grouping's label. The
        // callback leaves each dialog as it is.
        assertEquals(List.of(MessageFormat.format(Messages.getString("AggregationUngroupAction_RemoveGroupingLevelConfirmation"),
            grouping.getLabel())), answeringDialogs(() -> categoryMenuItem("Ungroup").doClick(), pane -> {}));
        // After ungrouping, the category has no groupings and its children are its plain items
        // again.
        assertEquals(List.of(), region.getInterface(QQuantizedCategory.class).getGroupings());
        assertEquals(items, region.getChildren());

        // A group of the user's own is taken out without a question.
        region.group(items.subList(1, 3), "Mine");
        select(items.get(1), items.get(2));
        // No message is shown for this group, since it carries no grouping field.
        assertEquals(List.of(), answeringDialogs(() -> categoryMenuItem("Ungroup").doClick(), pane -> {}));
        assertEquals(items, region.getChildren());
    }

    @Test
    void emptyMatrixTakesTheDataImportOfACategory() throws Exception
    {
        QAggregationMatrix aggregation = QAggregationMatrix.getAggregationMatrix(matrix);
        IAggregatedDataSource source = aggregation.getDataSource();
        // The item stays disabled while the matrix still has a data source.
        assertFalse(categoryMenuItem("CategorySetDataImport").isEnabled());

        // Disconnected, as the data browser does, the matrix keeps its categories' fields. The
        // question whether to remove the source no matrix reads any more is answered No.
        SwingUtilities.invokeAndWait(() -> frame.perform("Disconnect", (VoidOperation)aggregation::unlink));
        // Unlinking raises a question asynchronously, so the test polls for it and answers NO,
        // which keeps the source.
        ConfigureImportFixture.waitFor(() -> optionPane() != null);
        SwingUtilities.invokeAndWait(() -> optionPane().setValue(JOptionPane.NO_OPTION));
        // Without a source the matrix shows its grid, where the region tile is right-clicked.
        StandAloneSpreadsheetComponent grid = ConfigureImportFixture.viewOf(frame, matrix).getSpreadsheetComponent();
        SwingUtilities.invokeAndWait(() -> grid.setSelectedCategory(region));
        // The item is built for the plain grid, which the matrix shows once it has no source.
        JMenuItem item = categoryMenuItem("CategorySetDataImport", grid);
        assertTrue(item.isEnabled());
        SwingUtilities.invokeAndWait(item::doClick);
        // assertSame shows that the same source object is attached again, not a copy.
        assertSame(source, aggregation.getDataSource());
    }
}
