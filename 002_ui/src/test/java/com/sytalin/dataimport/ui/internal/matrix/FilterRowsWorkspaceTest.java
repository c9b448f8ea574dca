/*
 * Tests of the filter pane in the import configuration workspace, run against a CSV import and an
 * H2 SQL table. open puts a category field on the grid's row tiles and sums a data field.
 * addCondition, type, logicField and pick work condition rows and the logic line as a user would,
 * and update and total read the matrix back after Update. The instance fields are set by open and
 * read by the helpers, so each test calls open before the others.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.fields;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.dialogs.OKCancelDialog;
import com.subx.general.ui.iapi.swing.SearchBox;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.TextField;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.qualifier.InvalidQualifier;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.dataimport.ui.internal.qualifier.AggregationQualifierBuilderController;
import com.sytalin.dataimport.ui.internal.qualifier.Messages;
import com.sytalin.dataimport.ui.internal.qualifier.QualifierPane;
import com.sytalin.dataimport.ui.internal.qualifier.QualifierPaneContainer;
import com.sytalin.dataimport.ui.internal.qualifier.SQLQualifierPane;
import com.sytalin.dataimport.ui.internal.qualifier.widgets.IconPulldownButton;
import com.sytalin.dataimport.ui.internal.qualifier.widgets.PickListWidget;
import com.sytalin.dataimport.ui.internal.qualifier.widgets.ValueSelectorWidget;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.iapi.spreadsheet.ExpressionWidgetNew;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.spreadsheet.CategoryTileContainer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The filter pane of the import configuration workspace, and the rows the matrix keeps.
 */
class FilterRowsWorkspaceTest
{
    /**
     * Amounts per region: North 150 + 200 = 350, South 80 + 120 + 90 = 290, East 500, West 300.
     * The tests' expected totals come from these rows.
     */
    private static final String SALES = "region,product,amount\nNorth,Apples,150\nSouth,Pears,80\nNorth,Pears,200\n"
        + "East,Apples,500\nSouth,Apples,120\nWest,Pears,300\nSouth,Plums,90\n";

    /**
     * Started once for the class; the instance fields below are set by open in each test.
     */
    private static ModelFrame frame;
    private ConfigureMatrixImportPanel panel;
    private QMatrix matrix;
    private DataSourceTree tree;
    private QualifierPane filter;
    private JComponent rows;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    /**
     * Opens the workspace of the view with the category field on the grid's rows and the data
     * item field summed.
     */
    private void open(DataImportMatrixViewUI view, String category, String dataItem) throws Exception
    {
        // The tree's fields are waited for before the row tiles are looked up.
        matrix = view.getDocumentView().getMatrix();
        panel = (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
        tree = panel.treeComponent.dataTree;
        fields(tree);
        CategoryTileContainer tiles = find(panel.configurator, CategoryTileContainer.class, a -> a.getAxis() == Axis.ROW);
        // Selects the tab holding the panel, because the row tiles can only show once that tab is
        // visible.
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = find(frame.getFrame(), JTabbedPane.class, t -> true);
            for (int i = 0; i < tabs.getTabCount(); i++)
            {
                if (SwingUtilities.isDescendingFrom(panel, tabs.getComponentAt(i)))
                {
                    tabs.setSelectedIndex(i);
                }
            }
        });
        waitFor(tiles::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            // The category field is dropped by COPY at (2, 2) in the row tiles, and the data item
            // is double-clicked.
            panel.configurator.drop(ConfigureImportFixture.drag(tree, category), tiles, new Point(2, 2), DropAction.COPY);
            tree.invokeDoubleClickAction(pathOf(tree, dataItem));
        });
        // The filter is the first QualifierPane; its first scroll pane's view holds one row per
        // condition.
        filter = find(panel, QualifierPane.class, p -> true);
        rows = (JComponent)find(filter, JScrollPane.class, p -> true).getViewport().getView();
    }

    /**
     * Drops the field on the filter pane, as a drag from the tree does.
     *
     * @return the new condition's row
     */
    private Container addCondition(String field, String comparator) throws Exception
    {
        Container[] row = new Container[1];
        SwingUtilities.invokeAndWait(() -> {
            // Only when the drop is accepted is the last row taken as the new condition and its
            // comparator chosen; a refused drop makes this return null.
            if (rows.getTransferHandler().importData(rows, ConfigureImportFixture.drag(tree, field)))
            {
                row[0] = (Container)rows.getComponent(rows.getComponentCount() - 1);
                ConfigureImportFixture.choose(row[0], comparator);
            }
        });
        return row[0];
    }

    private static void type(TextField<?> field, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // postActionEvent fires the field's action listeners, as Enter would, so the typed
            // text is applied.
            field.setText(text);
            field.postActionEvent();
        });
    }

    private TextField<?> logicField(String logic) throws Exception
    {
        // Waiting for a field showing exactly this text confirms the pane has rewritten the logic
        // line.
        waitFor(() -> find(filter, TextField.class, f -> logic.equals(f.getText())) != null);
        return find(filter, TextField.class, f -> logic.equals(f.getText()));
    }

    /**
     * Ticks the values in the pick list dialog of the row's widget after searching for the text,
     * and closes it with OK.
     */
    private static void pick(Container row, String search, String... values) throws Exception
    {
        // invokeLater, because the button opens a modal dialog that would block invokeAndWait; the
        // widget's first button is the one clicked.
        SwingUtilities.invokeLater(find(find(row, PickListWidget.class, w -> true), JButton.class, b -> true)::doClick);
        waitFor(() -> pickDialog() != null);
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = pickDialog();
            // The search narrows the list, which must then hold exactly the given values in order;
            // each row is clicked to tick it.
            find(dialog, SearchBox.class, b -> true).setText(search);
            JList<?> list = find(dialog, JList.class, l -> true);
            assertEquals(values.length, list.getModel().getSize());
            for (int i = 0; i < values.length; i++)
            {
                assertEquals(values[i], list.getModel().getElementAt(i));
                Rectangle bounds = list.getCellBounds(i, i);
                ConfigureImportFixture.click(list, bounds.x + 5, bounds.y + 5, MouseEvent.BUTTON1);
            }
            find(dialog, JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick();
        });
        // Returns only after the dialog has closed, so the picked values are applied.
        waitFor(() -> pickDialog() == null);
    }

    private static JDialog pickDialog()
    {
        for (Window window : Window.getWindows())
        {
            // The first showing dialog whose content pane is an OKCancelDialog, or null when none
            // is open.
            if (window instanceof JDialog && window.isShowing() && ((JDialog)window).getContentPane() instanceof OKCancelDialog)
            {
                return (JDialog)window;
            }
        }
        return null;
    }

    private List<String> update() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> panel.treeComponent.updateMatrix());
        // Sorted, so the assertions do not depend on the order of the items.
        return names(matrix.getCategories().get(0).getItems()).stream().sorted().toList();
    }

    private Object total(String region)
    {
        // The region's cell under the amount item of the second category.
        return cell(matrix, item(matrix, 0, region), item(matrix, 1, "amount"));
    }

    @Test
    void conditionsCombinedByTheLogicLineFilterTheRows(@TempDir Path dir) throws Exception
    {
        open(ConfigureImportFixture.importCsv(frame, dir, SALES, pane -> {}), "region", "amount");
        // Live update is on, so the matrix follows each condition without Update.
        SwingUtilities.invokeAndWait(() -> panel.treeComponent.setAutoUpdate(true));
        // The first condition becomes amount > 100, typed into its integer field.
        type(find(addCondition("amount", ">"), IntegerTextField.class, f -> true), "100");
        // Live update follows the condition's value.
        waitFor(() -> names(matrix.getCategories().get(0).getItems()).size() == 4 && Double.valueOf(120).equals(total("South")));
        // Searching "th" leaves North and South, and both are ticked.
        pick(addCondition("region", "is one of"), "th", "North", "South");
        assertEquals(List.of("North", "South"), update());
        // amount > 100 AND region in North, South gives North 150 + 200 = 350 and South 120.
        assertEquals(List.of(350.0, 120.0), List.of(total("North"), total("South")));

        // A new condition is ANDed with the whole logic.
        type(logicField("1 AND 2"), "1 OR 2");
        // A third condition added after "1 OR 2" wraps the old logic: "(1 OR 2) AND 3".
        type(find(addCondition("product", "="), TextField.class, f -> true), "Pears");
        // amount > 100 AND (North or South, or Pears) keeps North 150 and 200, South 120 and
        // West's Pears 300, but not East's Apples 500.
        type(logicField("(1 OR 2) AND 3"), "1 AND (2 OR 3)");
        assertEquals(List.of("North", "South", "West"), update());
        assertEquals(300.0, total("West"));

        // Removing the first condition renumbers the others and ANDs them.
        SwingUtilities.invokeAndWait(() -> find((Container)rows.getComponent(0), JButton.class,
            b -> Messages.getString("FilterComponent.RemoveTooltip").equals(b.getToolTipText())).doClick());
        logicField("1 AND 2");
        // The first component of each row is its number label.
        assertEquals(List.of("1", "2"), List.of(((JLabel)((Container)rows.getComponent(0)).getComponent(0)).getText(),
            ((JLabel)((Container)rows.getComponent(1)).getComponent(0)).getText()));
        // North or South AND Pears keeps South 80 and North 200, so North totals 200.
        assertEquals(List.of("North", "South"), update());
        assertEquals(200.0, total("North"));

        // Without conditions every row passes again.
        SwingUtilities.invokeAndWait(() -> {
            while (rows.getComponentCount() > 0)
            {
                // The remove button is taken as the first button in the row with any tooltip;
                // clicking it removes row 0, so the loop ends when no rows remain.
                find((Container)rows.getComponent(0), JButton.class, b -> b.getToolTipText() != null).doClick();
            }
        });
        assertEquals(List.of("East", "North", "South", "West"), update());
        // With no condition, South sums 80 + 120 + 90 = 290 again.
        assertEquals(290.0, total("South"));
        assertNull(panel.getAggregationMatrix().getQualifier());
    }

    @Test
    void invalidLogicAndValuesOfAnotherTypeAreReported(@TempDir Path dir) throws Exception
    {
        open(ConfigureImportFixture.importCsv(frame, dir, SALES, pane -> {}), "region", "amount");
        // Two conditions are added with no values typed, giving the logic "1 AND 2".
        Container amount = addCondition("amount", ">");
        addCondition("region", "=");

        TextField<?> logic = logicField("1 AND 2");
        type(logic, "1 AND (2");
        String missing = "A closing parenthesis is missing in the filter logic.";
        waitFor(() -> find(filter, JLabel.class, l -> missing.equals(l.getText())) != null);
        // While the logic is invalid, the matrix holds an InvalidQualifier.
        assertInstanceOf(InvalidQualifier.class, panel.getAggregationMatrix().getQualifier());
        // A drop is refused while the logic does not parse.
        assertFalse(rows.getTransferHandler().importData(rows, ConfigureImportFixture.drag(tree, "product")));
        type(logic, "1 AND 3");
        waitFor(() -> find(filter, JLabel.class, l -> "There is no term 3.".equals(l.getText())) != null);
        // Empty logic shows the controller's general logic error message.
        type(logic, "");
        waitFor(() -> find(filter, JLabel.class, l -> Messages.getString(
            "AggregationQualifierBuilderController.LogicErrorMessage").equals(l.getText())) != null);

        // Typed pick list values that are not numbers are dropped.
        type(logic, "1");
        // The new third condition is ANDed onto the logic "1", giving "1 AND 3".
        Container picked = addCondition("amount", "is one of");
        type(logicField("1 AND 3"), "3");
        // The x is dropped; amount in 150, 200 keeps only North's two rows, 150 + 200 = 350.
        type(find(find(picked, PickListWidget.class, w -> true), TextField.class, f -> true), "150, x, 200");
        assertEquals(List.of("North"), update());
        assertEquals(350.0, total("North"));

        // A text value cannot be given to a number's value widget; a formula giving text is warned of.
        ValueSelectorWidget<?> value = find(amount, ValueSelectorWidget.class, w -> true);
        // A text value is rejected with IllegalArgumentException by the number condition's value
        // widget.
        assertThrows(IllegalArgumentException.class, () -> value.setValue(XQualifierExpression.Value.cFactory.create("abc")));
        SwingUtilities.invokeAndWait(() -> find(value, IconPulldownButton.class, b -> true).doClick());
        // Every window is searched for the Formula item, because the pulldown's menu need not be
        // inside the frame.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
            {
                JMenuItem formula = find(window, JMenuItem.class, i -> "Formula".equals(i.getText()));
                if (formula != null)
                {
                    formula.doClick();
                }
            }
            ((JTextField)find(value, ExpressionWidgetNew.class, w -> true).getEditor()).setText("abc");
        });
        // Typing text into the formula editor does not throw; it sets the incompatible type
        // warning as the editor's tooltip.
        assertEquals(com.sytalin.dataimport.ui.internal.qualifier.widgets.Messages.getString(
            "AbstractValueSelectorWidget.IncompatibleTypeWarning"),
            find(value, ExpressionWidgetNew.class, w -> true).getEditor().getToolTipText());
    }

    @Test
    void sqlWhereClauseIsCommittedRevertedAndRunBySqlSources() throws Exception
    {
        // Its own database name keeps this table apart from the workspace test's SALES table.
        ConnectionInfo info = new ConnectionInfo("jdbc:h2:mem:filterrows;DB_CLOSE_DELAY=-1", "org.h2.Driver", new Properties());
        try (Connection connection = info.connect(); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE SALES (ID INT PRIMARY KEY, REGION VARCHAR(10), AMOUNT INT)");
            statement.execute("INSERT INTO SALES VALUES (1, 'North', 150), (2, 'South', 80), (3, 'North', 200), (4, 'East', 500)");
        }
        IAggregatedDataSource source = XSQLAggregatedDataSource.cFactory.create("Sales", info, null, null, "SALES", false, 1000);
        DataImportMatrixViewUI[] view = new DataImportMatrixViewUI[1];
        SwingUtilities.invokeAndWait(() -> {
            view[0] = ConfigureImportFixture.viewOf(frame, DataImportFactory.createDataImportMatrix(frame.getModel(),
                XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).addDataSource(source), "Sales"));
            view[0].showDataImportConfiguration();
        });
        open(view[0], "REGION", "AMOUNT");
        QualifierPaneContainer container = find(panel, QualifierPaneContainer.class, p -> true);
        // The same button switches to the SQL pane and later back to the filter pane.
        JButton switchButton = find(container, JButton.class, b -> String.valueOf(b.getText()).startsWith("Edit SQL"));
        SwingUtilities.invokeAndWait(switchButton::doClick);
        SQLQualifierPane sqlPane = find(container, SQLQualifierPane.class, p -> true);
        RSyntaxTextArea editor = find(sqlPane, RSyntaxTextArea.class, e -> true);
        // The editor starts with just "WHERE ".
        assertEquals("WHERE ", editor.getText());

        SwingUtilities.invokeAndWait(() -> {
            editor.setText("WHERE AMOUNT > 100 OR 1 = 1");
            // Revert discards the uncommitted text and restores "WHERE ".
            find(sqlPane, JButton.class, b -> Messages.getString("SQLQualifierPane.RevertButtonTip").equals(b.getToolTipText()))
                .doClick();
        });
        assertEquals("WHERE ", editor.getText());
        SwingUtilities.invokeAndWait(() -> {
            editor.setText("WHERE AMOUNT > 100");
            find(sqlPane, JButton.class, b -> Messages.getString("SQLQualifierPane.CommitButtonTip").equals(b.getToolTipText()))
                .doClick();
        });
        // Commit makes the matrix's qualifier an XSQLQualifierTerm.
        waitFor(() -> panel.getAggregationMatrix().getQualifier() instanceof XSQLQualifierTerm);
        // AMOUNT > 100 keeps North 150 and 200 and East 500, so North totals 350.
        assertEquals(List.of("East", "North"), update());
        assertEquals(350.0, cell(matrix, item(matrix, 0, "North"), item(matrix, 1, "AMOUNT")));

        // Back to the filter pane: the SQL is discarded once the user agrees.
        assertEquals(List.of(Messages.getString("QualifierPaneContainer.DiscardWarningMsg")),
            ConfigureImportFixture.answeringDialogs(switchButton::doClick, pane -> {}));
        // Agreeing to the discard clears the qualifier, and all three regions come back.
        assertNull(panel.getAggregationMatrix().getQualifier());
        assertEquals(List.of("East", "North", "South"), update());

        // Without the WHERE, a word ending in "where" stays in the SQL.
        SwingUtilities.invokeAndWait(() -> {
            switchButton.doClick();
            editor.setText("AMOUNT > 100 AND REGION <> 'Nowhere '");
            find(sqlPane, JButton.class, b -> Messages.getString("SQLQualifierPane.CommitButtonTip").equals(b.getToolTipText()))
                .doClick();
        });
        // The committed text is read back unchanged, so the word Nowhere inside the literal is
        // kept.
        waitFor(() -> "AMOUNT > 100 AND REGION <> 'Nowhere '".equals(XSQLQualifierTerm.getSQL(
            panel.getAggregationMatrix().getQualifier(), panel.getAggregationMatrix().getDataSource())));

        // A matrix without a source that is given this one gets its filter panes.
        QInternalAggregationMatrix empty = (QInternalAggregationMatrix)QAggregationMatrix.getAggregationMatrix(
            ((QInternalModel)frame.getModel()).createEmptyMatrix("Empty"));
        // The matrix Empty has no data source; the controller is built with null for its first two
        // arguments.
        QualifierPaneContainer panes = new QualifierPaneContainer(
            new AggregationQualifierBuilderController(null, null, empty, new QualifierTermFactory()), frame, empty);
        SwingUtilities.invokeAndWait(() -> {
            // The container is activated before the source is set, so the Edit SQL button must
            // appear in response to the change.
            panes.activate();
            empty.setDataSource(panel.getAggregationMatrix().getDataSource());
        });
        waitFor(() -> find(panes, JButton.class, b -> String.valueOf(b.getText()).startsWith("Edit SQL")) != null);
    }
}
