/*
 * Builds an import matrix on a small CSV source and checks how the factory's 2D setup turns that
 * source's fields into matrix categories. The two static helpers are public so other tests can
 * reuse them. csvSource writes a two-row file into the given folder and wraps it as an aggregated
 * source, and fieldsWithRowField puts the table's row field ahead of its other fields, the order
 * the test passes to setup2DTable. The single test calls setup2DTable twice on the same matrix,
 * first with no fields and then with the real ones.
 */
package com.sytalin.dataimport.core.iapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataImportFactoryTest
{
    @TempDir
    Path dir;

    /**
     * Each test instance gets a fresh model from a new document, so matrices created in one test
     * never show up in another.
     */
    private final QModel model = new ModelDocument().getModel();

    /**
     * A source on a CSV file with the columns Region and Amount.
     */
    public static IAggregatedDataSource csvSource(Path dir) throws IOException
    {
        // The content is a header row and two data rows; with the comma delimiter and header flag
        // set below, the columns are read as the fields Region and Amount. createTempFile picks a
        // unique name inside the JUnit folder, so calling this helper twice in one test does not
        // overwrite the first file.
        Path file = Files.writeString(Files.createTempFile(dir, "sales", ".csv"), "Region,Amount\nNorth,10\nSouth,20\n");
        XDelimitedText2DDataSource text = XDelimitedText2DDataSource.cFactory.create();
        text.setURL(file.toUri().toURL());
        text.setDelimiters(",");
        text.setFirstRowIsHeaders(true);
        return XTwoDimensionalDataAggregatedDataSource.cFactory.create(text);
    }

    /**
     * The fields of the source's table, with its row field first.
     */
    public static List<IAggregationField> fieldsWithRowField(IAggregatedDataSource source)
    {
        IAggregationTable table = source.getTable();
        // The copy lets the row field be inserted at index 0 without touching the collection the
        // table returned.
        List<IAggregationField> fields = new ArrayList<>(table.getAvailableFields());
        fields.add(0, table.getRowField());
        return fields;
    }

    @Test
    void setup2DTableMakesADataItemPerFieldButTheRowField() throws IOException
    {
        IAggregatedDataSource source = csvSource(dir);
        QMatrix matrix = DataImportFactory.createDataImportMatrix(model, source, "Sales");
        // An empty field list is expected to leave the matrix with no categories at all.
        DataImportFactory.setup2DTable(matrix, List.of());
        assertEquals(List.of(), matrix.getCategories());

        // Second pass with the row field first: the expected data items are Region and Amount, one
        // per field besides the row field.
        DataImportFactory.setup2DTable(matrix, fieldsWithRowField(source));
        QAggregationMatrix aggregation = QAggregationMatrix.getAggregationMatrix(matrix);
        List<QItem> items = aggregation.getDataItemCategory().getCategory().getItems();
        assertEquals(List.of("Region", "Amount"), items.stream().map(QItem::getName).collect(Collectors.toList()));
        // The row category is expected to come before the data item category in the matrix's
        // category order.
        assertEquals(List.of(aggregation.getRowCategory().getCategory(), aggregation.getDataItemCategory().getCategory()),
            matrix.getCategories());
        // The setup is also expected to switch on including all rows and auto update.
        assertTrue(aggregation.isIncludeAllRows());
        assertTrue(aggregation.isAutoUpdate());
    }
}
