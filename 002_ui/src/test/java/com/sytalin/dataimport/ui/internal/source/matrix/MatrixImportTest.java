/*
 * Tests the matrix import pane on the Swing event thread. The first test checks that the pane
 * lists the open model's matrices and previews the chosen matrix with its measure category's items
 * as columns. On OK it adds a matrix whose aggregated source wraps a matrix data source pointing
 * back at the chosen matrix and category. The second test builds the panel directly for a target
 * matrix and checks that the source and target choices exclude each other. Each test runs in a
 * fresh document through onDocument.
 */
package com.sytalin.dataimport.ui.internal.source.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.columnNames;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.api.swing.lookup.SubxLookupWidget;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.internal.StartedPlugins;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.datalink.core.iapi.source.matrix.MatrixDataSource;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.engine.internal.Model;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A matrix of the model imported through the matrix panel of the import dialog.
 */
@ExtendWith(StartedPlugins.class)
class MatrixImportTest
{
    @Test
    void itemsAndCellsOfAMatrixOfThisModelAreImported() throws Exception
    {
        // Costs is created first so that it is the default choice, and Sales gets two categories
        // of two items each, so it has four cells.
        onDocument(frame -> {
            Model model = (Model)frame.getModel();
            model.createEmptyMatrix("Costs");
            Matrix sales = (Matrix)model.createEmptyMatrix("Sales");
            Category region = new Category("Region");
            Category measure = new Category("Measure");
            QItem north = region.addItem("North");
            QItem south = region.addItem("South");
            QItem units = measure.addItem("Units");
            QItem price = measure.addItem("Price");
            sales.addCategory(region);
            sales.addCategory(measure);
            sales.setCellValue(List.of(north, units), 5);
            sales.setCellValue(List.of(north, price), 2.5);
            sales.setCellValue(List.of(south, units), 7);
            sales.setCellValue(List.of(south, price), 3.0);

            CreateDataSourcePane pane = createPane(frame);
            MatrixDataSourcePanel panel = findAll(pane, MatrixDataSourcePanel.class).get(0);
            // The first lookup widget picks the source matrix and the second picks the measure
            // category, the order used below.
            List<SubxLookupWidget> boxes = findAll(pane, SubxLookupWidget.class);
            // "This model": the model's matrices by name, the first chosen.
            assertEquals(List.of("Costs", "Sales"), panel.getMatrixOptions().stream().map(QMatrix::getName).toList());
            assertEquals("Costs", panel.getDataSource().getMatrix().getName());
            // pane.update runs after each choice, before the next widget is set and before the
            // preview is read.
            boxes.get(0).setSelectedItem(sales);
            pane.update();
            boxes.get(1).setSelectedItem(measure);
            pane.update();

            // With Measure as the measure category, Units and Price become columns and Region's
            // items become rows. South sits at row 2, after North, and its cells 7 and 3.0 show as
            // "7" and "3".
            JTable table = panel.previewPanel.getTable();
            assertEquals(List.of("Region", "Units", "Price"), columnNames(table));
            assertEquals(List.of("South", "7", "3"), List.of(table.getValueAt(2, 0), table.getValueAt(2, 1), table.getValueAt(2, 2)));
            assertTrue(pane.canPerformOKAction());

            pane.performOKAction();
            // Costs and Sales sit at indexes 0 and 1, so the imported matrix is the third.
            QMatrix imported = model.getMatrices().get(2);
            // The aggregation matrix's source is the aggregated wrapper, and its inner source is
            // the matrix data source under test.
            MatrixDataSource source = (MatrixDataSource)((XTwoDimensionalDataAggregatedDataSource)QAggregationMatrix
                .getAggregationMatrix(imported).getDataSource()).getDataSource();
            assertEquals(sales, source.getMatrix());
            assertEquals(measure, source.getMeasureCategory(true));
        });
    }

    @Test
    void aMatrixIsNeverItsOwnSource() throws Exception
    {
        onDocument(frame -> {
            Model model = (Model)frame.getModel();
            QMatrix first = model.createEmptyMatrix("First");
            QMatrix second = model.createEmptyMatrix("Second");
            // The target matrix (edit of its source) is not offered as a source.
            MatrixDataSourcePanel panel = new MatrixDataSourcePanel();
            // The panel is set up for a fresh matrix source with second as the target, so only
            // first is left to choose.
            panel.setup(MatrixDataSource.cFactory.create(), second, frame);
            assertEquals(List.of(first), List.copyOf(panel.getMatrixOptions()));
            // The matrix chosen as the source is not offered as the target.
            assertFalse(panel.canImportInto(first));
            assertTrue(panel.canImportInto(second));
        });
    }

    private static void onDocument(Consumer<ModelFrame> test) throws Exception
    {
        // invokeAndWait runs the whole test on the event dispatch thread and waits for it. An
        // exception thrown by the test leaves the call wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            ModelFrame frame = Application.instance().openNewDocument();
            try
            {
                test.accept(frame);
            }
            finally
            {
                // The document's frame is disposed even when the test fails, so later tests start
                // with their own document.
                frame.getFrame().dispose();
            }
        });
    }

    /**
     * The pane as the import menu's matrix item builds it.
     */
    private static CreateDataSourcePane createPane(ModelFrame frame)
    {
        // The provider is matched by its id in the document's registry. If no provider matches,
        // the loop ends and an AssertionError is thrown.
        for (DataSourceProvider<?> provider : QDataSourceRegistry.getInstance(frame.getDocument())
            .get2DDataSourceProviders())
        {
            if (provider.getId().equals("matrix-data-source"))
            {
                return new CreateDataSourcePane(frame, ((TwoDimensionalDataSourceProvider)provider).createSource(),
                    provider.getLabel());
            }
        }
        throw new AssertionError("no matrix source type");
    }
}
