/*
 * Checks what happens when a data source shared by two imported matrices is edited from the import
 * configuration's edit button. All tests share one frame, which is started once. twoMatrices
 * imports the same CSV into two views and adds data items to each by double-clicking fields in the
 * data tree. skipRegion then opens the edit dialog from one view. It answers the edit pane by
 * choosing a skip-columns value, and answers the misconfiguration pane with the given button. Each
 * test compares the data items of both matrices and the fields of the shared source before and
 * after that answer.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.answeringDialogs;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.pathOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.ui.internal.source.EditDataSourcePane;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * The edit button of the import configuration changes a source that two matrices share; the
 * matrices whose fields vanished are fixed as the misconfiguration pane's answer says.
 */
class SourceChangeEditTest
{
    /**
     * Tooltip of the skip-columns combo box; the edit pane is searched for the combo that carries
     * exactly this tooltip.
     */
    private static final String SKIP_COLUMNS_TIP =
        com.sytalin.dataimport.ui.internal.source.text.Messages.getString("Text2DDataSourcePanel.SkipColumsTip");

    /**
     * Started once for the class, so the matrices of every test are imported into this same frame.
     */
    private static ModelFrame frame;

    @BeforeAll
    static void start() throws Exception
    {
        frame = ConfigureImportFixture.start();
    }

    private static DataImportTreeComponent treeOf(DataImportMatrixViewUI view)
    {
        // Reaches the tree component through the panel the fixture returns for the view; the cast
        // fails if that content is any other panel.
        return ((ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view)).treeComponent;
    }

    private static QAggregationMatrix aggregationOf(DataImportMatrixViewUI view)
    {
        // The aggregation view of the document's matrix gives both the data source and the data
        // item category that the assertions read.
        return QAggregationMatrix.getAggregationMatrix(view.getDocumentView().getMatrix());
    }

    private static List<String> dataItems(DataImportMatrixViewUI view)
    {
        // Names come in category order, so the list assertions also check the order of the data
        // items.
        return names(aggregationOf(view).getDataItemCategory().getCategory().getItems());
    }

    /**
     * The same CSV imported twice shares one source: the first matrix takes amount and region as
     * data items, the second amount.
     */
    private static List<DataImportMatrixViewUI> twoMatrices(Path dir) throws Exception
    {
        List<DataImportMatrixViewUI> views = new ArrayList<>();
        // The first pass adds amount and region and the second adds only amount. That gives the
        // first matrix a field the edit later removes, while the second never had it.
        for (List<String> fields : List.of(List.of("amount", "region"), List.of("amount")))
        {
            // The empty consumer accepts the import pane as it comes.
            DataImportMatrixViewUI view = ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES, pane -> {});
            DataImportTreeComponent tree = treeOf(view);
            ConfigureImportFixture.fields(tree.dataTree);
            // The double-clicks and updateMatrix run in one event-thread task, so the matrix is
            // rebuilt only after all fields of this pass are chosen.
            SwingUtilities.invokeAndWait(() -> {
                fields.forEach(field -> tree.dataTree.invokeDoubleClickAction(pathOf(tree.dataTree, field)));
                tree.updateMatrix();
            });
            views.add(view);
        }
        // Both views must hold the very same source object; otherwise an edit from one view would
        // not reach the other.
        assertSame(aggregationOf(views.get(0)).getDataSource(), aggregationOf(views.get(1)).getDataSource());
        assertEquals(List.of("amount", "region"), dataItems(views.get(0)));
        return views;
    }

    /**
     * Edits the source from the second matrix's edit button to skip the region column, for all
     * matrices (the prompt's default), and presses the button of the misconfiguration pane; after
     * its Cancel the edit dialog is cancelled too.
     */
    private static void skipRegion(DataImportMatrixViewUI view, String button) throws Exception
    {
        // Holds the edit pane so the misconfiguration branch, handled later in the same dialog
        // run, can cancel it. It relies on the edit pane having been seen first, because get(0)
        // fails on an empty list.
        List<DialogContentPane> editPane = new ArrayList<>();
        answeringDialogs(() -> treeOf(view).edit(), pane -> {
            if (pane instanceof EditDataSourcePane)
            {
                editPane.add(pane);
                // Choosing 1 in the skip-columns combo is what drops the region column from the
                // source.
                find(pane, JComboBox.class, c -> SKIP_COLUMNS_TIP.equals(c.getToolTipText())).setSelectedItem(1);
            }
            else if (pane instanceof MatrixMisconfigurationPane)
            {
                find(pane, JButton.class, b -> button.equals(b.getText())).doClick();
                // After Cancel the edit dialog is still open. Its cancel is queued rather than
                // called, so it runs after the misconfiguration pane's click has been handled.
                if (button.equals(Messages.getString("MatrixMisconfigurationPane.CancelButton")))
                {
                    SwingUtilities.invokeLater(editPane.get(0)::performCancelAction);
                }
            }
        });
    }

    @Test
    void removeTakesTheVanishedFieldOutOfEveryMatrixOnTheSource(@TempDir Path dir) throws Exception
    {
        List<DataImportMatrixViewUI> views = twoMatrices(dir);
        IAggregatedDataSource source = aggregationOf(views.get(0)).getDataSource();

        // Continue tells the misconfiguration pane to remove the vanished field from every matrix
        // on the source.
        skipRegion(views.get(1), Messages.getString("MatrixMisconfigurationPane.ContinueButton"));

        assertEquals(List.of("amount"), dataItems(views.get(0)));
        assertEquals(List.of("amount"), dataItems(views.get(1)));
        for (DataImportMatrixViewUI view : views)
        {
            // The edit keeps the source object in place for both matrices instead of swapping in a
            // new one.
            assertSame(source, aggregationOf(view).getDataSource());
        }
        assertNull(source.getTable().getField("region"));
        // The product column was never chosen as a data item, yet it must survive; only the
        // skipped column leaves the table.
        assertNotNull(source.getTable().getField("product"));
    }

    @Test
    void cancelInTheMisconfigurationPaneLeavesSourceAndMatricesAsTheyWere(@TempDir Path dir) throws Exception
    {
        List<DataImportMatrixViewUI> views = twoMatrices(dir);
        IAggregatedDataSource source = aggregationOf(views.get(0)).getDataSource();
        // Snapshot of the model's source list; comparing it after the cancel shows that no source
        // was added or replaced.
        List<IAggregatedDataSource> sources = XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).getDataSources();

        skipRegion(views.get(1), Messages.getString("MatrixMisconfigurationPane.CancelButton"));

        // Cancel must leave region in the first matrix, even though the edit dialog had already
        // applied the skip setting in its pane.
        assertEquals(List.of("amount", "region"), dataItems(views.get(0)));
        assertEquals(List.of("amount"), dataItems(views.get(1)));
        assertSame(source, aggregationOf(views.get(0)).getDataSource());
        assertNotNull(source.getTable().getField("region"));
        assertEquals(sources, XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).getDataSources());
    }
}
