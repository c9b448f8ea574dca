/*
 * Tests of the import configuration workspace, sharing one frame. A CSV import is filtered in the
 * field tree, updated, refreshed live, closed through Done and reopened, then made to report a
 * missing column. A FilterableTreeModel over a childless node is checked for its no-matches leaf,
 * and an in-memory H2 table is read under a row limit.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.answeringDialogs;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.click;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.fields;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The import configuration workspace of a matrix.
 */
class ConfigureImportWorkspaceTest
{
    /**
     * Started once for the class; each test adds its own matrix to this frame's model.
     */
    private static ModelFrame frame;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    private static ConfigureMatrixImportPanel panelOf(DataImportMatrixViewUI view)
    {
        return (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
    }

    @Test
    void treeFiltersRowsUpdateRefreshAndDone(@TempDir Path dir) throws Exception
    {
        // The empty prepare keeps the pane's defaults, and the import leaves the configuration
        // workspace showing, as the next assertion checks.
        DataImportMatrixViewUI view = ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES, pane -> {});
        QMatrix matrix = view.getDocumentView().getMatrix();
        assertTrue(view.isShowingDataImportConfiguration());
        ConfigureMatrixImportPanel panel = panelOf(view);
        DataImportTreeComponent treeComponent = panel.treeComponent;
        DataSourceTree tree = treeComponent.dataTree;
        // The Row entry is listed before the file's three columns.
        assertEquals(List.of("Row", "region", "product", "amount"), fields(tree));

        // The search text "reg" keeps only region.
        SwingUtilities.invokeAndWait(() -> treeComponent.update("reg"));
        assertEquals(List.of("region"), fields(tree));
        SwingUtilities.invokeAndWait(() -> {
            // The search is cleared before the numbers filter is set, so only the filter acts,
            // leaving Row and the numeric amount.
            treeComponent.update("");
            treeComponent.toggleFilter(DataSourceTree.FieldFilter.NUMBERS);
        });
        assertEquals(List.of("Row", "amount"), fields(tree));
        // Toggling the same filter again turns it off and brings back all four fields.
        SwingUtilities.invokeAndWait(() -> treeComponent.toggleFilter(DataSourceTree.FieldFilter.NUMBERS));
        assertEquals(4, fields(tree).size());

        // "All rows", then a double-click on amount, then Update.
        SwingUtilities.invokeAndWait(() -> {
            // Row then amount then Update makes one item per data row, 1 to 5; row 3 is North,
            // Pears, 30, so its amount is 30.0.
            click(tree, "Row");
            tree.invokeDoubleClickAction(pathOf(tree, "amount"));
            treeComponent.updateMatrix();
        });
        assertEquals(List.of("1", "2", "3", "4", "5"), names(matrix.getCategories().get(0).getItems()));
        assertEquals(30.0, cell(matrix, item(matrix, 0, "3"), item(matrix, 1, "amount")));

        // Live update follows a refresh of the changed file.
        Files.writeString(dir.resolve("sales.csv"), ConfigureImportFixture.SALES + "West,Pears,8\n");
        // The file now has a sixth row, West, Pears, 8. With live update on, refresh rereads it
        // and the matrix gains item 6 with 8.0.
        SwingUtilities.invokeAndWait(() -> {
            treeComponent.setAutoUpdate(true);
            treeComponent.refresh();
        });
        assertEquals(8.0, cell(matrix, item(matrix, 0, "6"), item(matrix, 1, "amount")));

        // Without live update, Done asks whether to update the changed configuration.
        fields(tree);
        // With live update off, the double-click on product changes the configuration without
        // updating the matrix, so Done has something to ask about.
        SwingUtilities.invokeAndWait(() -> {
            treeComponent.setAutoUpdate(false);
            tree.invokeDoubleClickAction(pathOf(tree, "product"));
        });
        // The helper answers the question with its first option; the update adds product, so row 6
        // reads Pears, and Done closes the workspace.
        assertEquals(List.of(Messages.getString("DataImportMatrixViewUI.UpdateQuestion")),
            answeringDialogs(panel::done, pane -> {}));
        assertEquals("Pears", cell(matrix, item(matrix, 0, "6"), item(matrix, 1, "product")));
        assertFalse(view.isShowingDataImportConfiguration());

        // The tab's context action opens the workspace again.
        SwingUtilities.invokeAndWait(() -> ActionRegistry.instance()
            .getAction("ToggleConfigureDataMatrix", frame.getActionContext()).actionPerformed(null));
        // The action is looked up by its id in the frame's context and run with a null event.
        assertTrue(view.isShowingDataImportConfiguration());

        // Update reports a field the file no longer has.
        Files.writeString(dir.resolve("sales.csv"), "region,product\nNorth,Apples\n");
        // The file no longer has amount, so Update reports it in exactly one option pane whose
        // message names the column.
        List<String> errors = answeringDialogs(treeComponent::updateMatrix, pane -> {});
        assertTrue(errors.size() == 1 && errors.get(0).contains("no column amount"), errors.toString());
    }

    @Test
    void aSearchMatchingNothingShowsTheNoMatchesLeafOverANodeModel()
    {
        // The node model's root has no children, and the filter is active and rejects every
        // object.
        FilterableTreeModel model = new FilterableTreeModel(new DefaultTreeModel(new DefaultMutableTreeNode("Sales")),
            new FilterableTreeModel.Filterable()
            {
                @Override
                public boolean hasFilter()
                {
                    return true;
                }

                @Override
                public boolean test(Object object, boolean filteringItem)
                {
                    return false;
                }

                @Override
                public boolean test(Object object)
                {
                    return false;
                }
            });
        // Even so, the filtered root has a child at index 0, and it is a leaf.
        assertTrue(model.isLeaf(model.getChild(model.getRoot(), 0)));
    }

    @Test
    void sqlSourceReadsAtMostTheRowLimit() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after this connection
        // closes, so the source can read the table later.
        ConnectionInfo info = new ConnectionInfo("jdbc:h2:mem:workspace;DB_CLOSE_DELAY=-1", "org.h2.Driver", new Properties());
        try (Connection connection = info.connect(); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE SALES (ID INT PRIMARY KEY, AMOUNT INT)");
            statement.execute("INSERT INTO SALES VALUES (1, 10), (2, 20), (3, 30)");
        }
        IAggregatedDataSource source = XSQLAggregatedDataSource.cFactory.create("Sales", info, null, null, "SALES", false, 1000);
        DataImportMatrixViewUI[] view = new DataImportMatrixViewUI[1];
        // The matrix is created, its view looked up and the workspace shown, all on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> {
            QMatrix matrix = DataImportFactory.createDataImportMatrix(frame.getModel(),
                XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).addDataSource(source), "Sales");
            view[0] = ConfigureImportFixture.viewOf(frame, matrix);
            view[0].showDataImportConfiguration();
        });
        DataImportTreeComponent treeComponent = panelOf(view[0]).treeComponent;
        fields(treeComponent.dataTree);
        SwingUtilities.invokeAndWait(() -> {
            // A limit of 2 on a 3-row table: Row gives items 1 and 2 only, and row 2's AMOUNT is
            // 20.0.
            treeComponent.setMaxRowsEnabled(true);
            treeComponent.setMaxRowsValue(2);
            click(treeComponent.dataTree, "Row");
            treeComponent.dataTree.invokeDoubleClickAction(pathOf(treeComponent.dataTree, "AMOUNT"));
            treeComponent.updateMatrix();
        });
        QMatrix matrix = view[0].getDocumentView().getMatrix();
        assertEquals(List.of("1", "2"), names(matrix.getCategories().get(0).getItems()));
        assertEquals(20.0, cell(matrix, item(matrix, 0, "2"), item(matrix, 1, "AMOUNT")));
    }
}
