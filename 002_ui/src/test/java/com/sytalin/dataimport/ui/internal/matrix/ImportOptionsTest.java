/*
 * Tests drive the import workspace of a matrix imported from a CSV file through its options panel
 * and category menu, and check the matrix's ImportOptions, its cells and its grid. One ModelFrame
 * is started for the whole class and shared by every test. Each test first calls open, which
 * imports the sales file into a temporary directory, places the rows, makes amount the data item
 * and updates the matrix. open also fills the panel, matrix and options fields that every later
 * step reads. Swing work runs through invokeAndWait, and answeringDialogs returns the dialog
 * messages that the assertions compare.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.answeringDialogs;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.click;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.fields;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.RadioButton;
import com.subx.general.ui.iapi.widgets.TextArea;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.spreadsheet.CategoryTileContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * The options toggle of the import workspace sets the matrix's import options, and the
 * category menu's Hide Item Category hides the item category.
 */
class ImportOptionsTest
{
    /**
     * Started once in start and reused by every test, so each import adds its own matrix and view
     * to the same frame.
     */
    private static ModelFrame frame;
    /**
     * These three are set by open and are null until it runs, so each test must call open first.
     */
    private ConfigureMatrixImportPanel panel;
    private QMatrix matrix;
    private ImportOptions options;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    /**
     * Sales imported; all rows or region dragged onto the rows; amount double-clicked; updated.
     */
    private void open(Path dir, boolean allRows) throws Exception
    {
        // The empty answer leaves the import pane as it is; the sales file is written into the
        // test's own temporary directory.
        DataImportMatrixViewUI view = ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES, pane -> {});
        matrix = view.getDocumentView().getMatrix();
        // The assertions read this object after clicking in the panel, so they see the changes the
        // panel makes to it.
        options = QAggregationMatrix.getAggregationMatrix(matrix).getImportOptions();
        panel = (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
        DataSourceTree tree = panel.treeComponent.dataTree;
        fields(tree);
        // The row-axis tile container is where region is dropped when the rows are not the
        // all-rows field.
        CategoryTileContainer rows = find(panel.configurator, CategoryTileContainer.class, axis -> axis.getAxis() == Axis.ROW);
        // The drop below is made only once the container is on screen.
        ConfigureImportFixture.waitFor(rows::isShowing);
        // Placing the rows, adding the data item and updating run as one event-thread task, so the
        // matrix is filled before the test goes on.
        SwingUtilities.invokeAndWait(() -> {
            if (allRows)
                click(tree, "Row");
            else
                panel.configurator.drop(ConfigureImportFixture.drag(tree, "region"), rows, new Point(2, 2), DropAction.COPY);
            // Double-clicking amount makes it the data item, which the tests later find as item
            // "amount" of category 1.
            tree.invokeDoubleClickAction(pathOf(tree, "amount"));
            panel.treeComponent.updateMatrix();
        });
    }

    /**
     * Finds the button by its localized text, so lookups follow whatever Messages returns for the
     * key, and searches only the options panel.
     */
    private <T extends AbstractButton> T button(Class<T> type, String key)
    {
        return find(panel.treeComponent.optionsPanel, type, b -> Messages.getString(key).equals(b.getText()));
    }

    @Test
    void appendAndDataLocationOfAnAllRowsMatrix(@TempDir Path dir) throws Exception
    {
        open(dir, true);
        // The live update box sits in the tree component outside the options panel, so it is
        // searched there by its label.
        CheckBox liveUpdate = find(panel.treeComponent, CheckBox.class,
            b -> Messages.getString("DataImportTreeComponent.AutoUpdateLabel").equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            button(RadioButton.class, "OptionsPanel_AppendButton").doClick();
            // update runs after the click so enabled states are recomputed before liveUpdate is
            // read.
            panel.treeComponent.update();
        });
        assertTrue(options.isAppendRows());
        // Rows appended by an update are not read again by live update.
        assertFalse(liveUpdate.isEnabled());

        // The user's own category takes the imported data at the item the data location names.
        SwingUtilities.invokeAndWait(() -> ActionRegistry.instance().getAction("NewCategory", frame.getActionContext())
            .actionPerformed(null));
        // The new category is the third one: rows are category 0 and data items category 1.
        Category scenario = (Category)matrix.getCategories().get(2);
        QItem budget = scenario.addItem("Budget");
        // With all rows, row items are named by their number, so "1" is the file's first row.
        QItem row = item(matrix, 0, "1");
        QItem amount = item(matrix, 1, "amount");
        ((QInternalMatrix)matrix).setCellValue(List.of(row, amount, budget), "typed");
        OptionsPanel optionsPanel = panel.treeComponent.optionsPanel;
        // Choosing a data location first warns that data is cleared; the answer picks the Budget
        // item in the selector.
        assertEquals(List.of(Messages.getString("OptionsPanel_ClearDataWarning")),
            answeringDialogs(optionsPanel::showDataLocationSelector, pane -> ConfigureImportFixture.choose(pane, "Budget")));
        assertEquals(List.of(budget), options.getDataLocation().getCoordinate());
        // Appended, the update adds the rows again, after the typed one, which it leaves.
        SwingUtilities.invokeAndWait(panel.treeComponent::updateMatrix);
        // The sales file has five rows, so the appended copy of the first row becomes item 6 and
        // holds the same 10.0 as item 1.
        assertEquals(10.0, cell(matrix, item(matrix, 0, "6"), amount, budget));
        assertEquals("typed", cell(matrix, row, amount, budget));

        // A location whose item is gone is invalid: the panel underlines the item's name.
        scenario.remove(budget);
        SwingUtilities.invokeAndWait(optionsPanel::update);
        // The predicate accepts any TextArea, so this takes the first found in the options panel,
        // which shows the location.
        TextArea location = find(optionsPanel, TextArea.class, t -> true);
        assertFalse(options.hasValidDataLocation());
        // Exactly one highlight means only the removed item's name is marked.
        assertEquals(1, location.getHighlighter().getHighlights().length);
    }

    @Test
    void appendKeepsTheRowsOfEarlierImports(@TempDir Path dir) throws Exception
    {
        open(dir, true);
        // The rewritten file has the five original rows plus West,Plums,4, so the append reads six
        // rows.
        Files.writeString(dir.resolve("sales.csv"), ConfigureImportFixture.SALES + "West,Plums,4\n");
        SwingUtilities.invokeAndWait(() -> button(RadioButton.class, "OptionsPanel_AppendButton").doClick());
        SwingUtilities.invokeAndWait(panel.treeComponent::updateMatrix);
        QItem amount = item(matrix, 1, "amount");
        // 5 rows from the first import plus 6 appended gives 11.
        assertEquals(11, matrix.getCategories().get(0).getItemCount());
        assertEquals(10.0, cell(matrix, item(matrix, 0, "1"), amount));
        // Item 11 is the last appended row, the new West,Plums,4 line.
        assertEquals(4.0, cell(matrix, item(matrix, 0, "11"), amount));
    }

    @Test
    void editingIndicatorsHistoryAndUpdateBehaviourOfASummary(@TempDir Path dir) throws Exception
    {
        // Region on the rows makes the first category hold one item per region instead of per row.
        open(dir, false);
        SwingUtilities.invokeAndWait(() -> {
            button(CheckBox.class, "OptionsPanel_EditImportedCellsLabel").doClick();
            button(CheckBox.class, "OptionsPanel.ShowDirtyCellsCheckbox").doClick();
            button(CheckBox.class, "OptionsPanel_UseHistoryCheckbox").doClick();
            // The update behavior is chosen by the enum constant's name.
            ConfigureImportFixture.choose(panel.treeComponent.optionsPanel, UpdateBehavior.KEEP_ALL.name());
        });
        assertTrue(options.isAllowImportCellEdit());
        // The dirty cell indicator setting lives on the matrix's IHasTrackedCells interface, not
        // in ImportOptions.
        assertTrue(((IHasTrackedCells)matrix.getInterface(IHasTrackedCells.class)).isShowDirtyCellIndicators());
        assertEquals(UpdateBehavior.KEEP_ALL, options.getUpdateBehavior());

        // Each update is kept as an item of the history category; East, gone from the file, stays.
        Files.writeString(dir.resolve("sales.csv"), "region,product,amount\nNorth,Apples,1\n");
        SwingUtilities.invokeAndWait(panel.treeComponent::updateMatrix);
        // orElseThrow fails the test if no history category exists after using history was
        // switched on.
        QCategory history = matrix.getInterface(QInternalAggregationMatrix.class).getHistoryCategory().orElseThrow().getCategory();
        assertEquals(1, history.getItemCount());
        // South and East are both missing from the rewritten file yet stay, after North, in their
        // earlier order.
        assertEquals(List.of("North", "South", "East"), names(matrix.getCategories().get(0).getItems()));
    }

    @Test
    void hiddenItemCategoryLeavesTheViewAndRefusesNewItems(@TempDir Path dir) throws Exception
    {
        open(dir, false);
        QCategory items = QAggregationMatrix.getAggregationMatrix(matrix).getDataItemCategory().getCategory();
        SwingUtilities.invokeAndWait(() -> {
            // The menu item is built against the configurator, so the item category is selected
            // there before it is clicked.
            panel.configurator.setSelectedCategory(items);
            categoryMenuItem("HideItemCategory").doClick();
        });
        assertTrue(options.isHideItemCategory());

        // Adding a data item through the item menu of its column is refused.
        SwingUtilities.invokeAndWait(() -> click(panel.configurator.getMatrixGrid().getBody().getTableHeader(), 5, 5,
            MouseEvent.BUTTON1));
        assertEquals(List.of("Cannot modify a hidden item category"), answeringDialogs(() -> ActionRegistry.instance()
            .getAction("NewItem", panel.configurator).actionPerformed(null), pane -> {}));
        // Still one item, the amount data item, so the refused action added nothing.
        assertEquals(1, items.getItemCount());

        // Out of the workspace, the grid shows the cells without the item category.
        answeringDialogs(panel::done, pane -> {});
        DataImportMatrixViewUI view = ConfigureImportFixture.viewOf(frame, matrix);
        // The grid is refreshed first so its axes and body reflect the hidden category.
        SwingUtilities.invokeAndWait(() -> view.getSpreadsheetComponent().refresh());
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(view.getSpreadsheetComponent().getMatrixGrid().getAxes().getColumnCategories().contains(items));
            assertEquals("40", view.getSpreadsheetComponent().getMatrixGrid().getBody().getValueAt(0, 0).toString());
        });
    }

    /**
     * Looks up the Category menu configuration by action name and builds its component for the
     * configurator; an unknown name fails the test with an AssertionError naming the action.
     */
    private AbstractButton categoryMenuItem(String action)
    {
        for (MenuConfiguration configuration : MenuManager.instance().getMenuConfigurations("Category"))
            if (action.equals(configuration.getActionName()))
                return configuration.createComponent(panel.configurator);
        throw new AssertionError(action);
    }
}
