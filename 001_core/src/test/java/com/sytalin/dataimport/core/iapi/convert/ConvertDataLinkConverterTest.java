/*
 * Builds a data-linked matrix by hand, as a sink would have left it, then converts it and inspects
 * the result. The helpers share one document and one matrix. category adds a category carrying the
 * sink's markers, and link stores a DataLink on the matrix and creates the converter from it. Each
 * test calls prepareToConvert first, comparing the returned problems as text, and then calls
 * performConversion. The outcome is read back through the quantized state, the cell values and the
 * import options of the aggregation view of the same matrix.
 */
package com.sytalin.dataimport.core.iapi.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.role.XRole;
import com.subx.general.core.iapi.role.XInternalRole;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.AggregationGrants;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.datalink.core.api.DataLinkGrants;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.iapi.DataLink;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableDataSink;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableKeys;
import com.sytalin.datalink.core.iapi.sink.matrix.Matrix2DDataSink;
import com.sytalin.datalink.core.iapi.sink.olap.ColumnDefinition;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.datalink.core.iapi.sink.olap.ItemType;
import com.sytalin.datalink.core.iapi.sink.olap.OLAP2DDataSink;
import com.sytalin.datalink.core.iapi.sink.olap.QColumnDefinition;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.engine.internal.Model;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each sink kind's converter checks a data-linked matrix, then rewrites it as an
 * import matrix on the link's source.
 */
class ConvertDataLinkConverterTest
{
    @TempDir
    Path dir;
    /**
     * Holds the most recent file written by csv; each call replaces it.
     */
    private Path file;

    private final XInternalRole editor = new XInternalRole("Editor");
    private final XInternalRole viewer = new XInternalRole("Viewer");
    /**
     * getRoles adds editor and viewer after the document's own roles, so the conversion of grants
     * also reaches these two roles.
     */
    private final ModelDocument document = new ModelDocument("Linked")
    {
        @Override
        public List<XRole> getRoles()
        {
            List<XRole> roles = new ArrayList<>(super.getRoles());
            roles.add(editor);
            roles.add(viewer);
            return roles;
        }
    };
    /**
     * Created through the internal model class so the tests can add internal Category objects and
     * set properties on the matrix directly.
     */
    private final Matrix matrix = (Matrix)((Model)document.getModel()).createEmptyMatrix("Sales");

    private XDelimitedText2DDataSource csv(String content) throws Exception
    {
        file = Files.writeString(Files.createTempFile(dir, "link", ".csv"), content);
        XDelimitedText2DDataSource text = XDelimitedText2DDataSource.cFactory.create();
        text.setURL(file.toUri().toURL());
        text.setFirstRowIsHeaders(true);
        return text;
    }

    /**
     * A category of the matrix holding the key's value, with one item per name, each holding its
     * own name under the item key.
     */
    private <V> Category category(String name, XAnonymousProperty<V> key, V value, XAnonymousProperty<String> itemKey,
                                  String... items)
    {
        // The category-level key records how the sink used the category. Each item stores its own
        // name under itemKey, the value the tests later expect to find as the item's source value
        // or column.
        Category category = new Category(name);
        category.set(key, value);
        for (String item : items)
            category.addItem(item).set(itemKey, item);
        matrix.addCategory(category);
        return category;
    }

    private DataLinkConverter link(ITwoDimensionalDataSource source, ITwoDimensionalDataSink sink)
    {
        // The link is stored on the matrix and then read back from it, so the converter works on
        // the DataLink the matrix holds. Calling link a second time replaces the earlier link, as
        // the database test does.
        matrix.set(DataLink.cDataLinkConfigurationProperty, new DataLink(source, sink));
        return DataLinkConverter.create(document, matrix, matrix.get(DataLink.cDataLinkConfigurationProperty));
    }

    private static List<String> messages(List<ConversionProblem> problems)
    {
        // Each problem prints as its severity and its message, for example "WARNING: " followed by
        // the text, and the tests compare these strings whole.
        return problems.stream().map(ConversionProblem::toString).collect(Collectors.toList());
    }

    private double cell(QItem... coordinate)
    {
        // getCellValue returns an Object; going through Number lets integer and double sums both
        // compare against a double.
        return ((Number)matrix.getCellValue(List.of(coordinate))).doubleValue();
    }

    private QAggregationMatrix aggregation()
    {
        return QAggregationMatrix.getAggregationMatrix(matrix);
    }

    @Test
    void dataTableKeysBecomeTypedValuesOfTheKeyField() throws Exception
    {
        // The Id category names the column Id as its primary key, and its items hold the raw key
        // texts "1" and "2". The Data category, marked below as the data item category, has a
        // single item, Amount.
        Category id = category("Id", DataTableKeys.cPrimaryKeyColumnsKey, List.of("Id"),
            DataTableKeys.cPrimaryKeyProperty, "1", "2");
        Category data = category("Data", ImportPropertyKeys.cImportNameKey, null, ImportPropertyKeys.cImportNameKey,
            "Amount");
        data.setAsDataItemCategory(true);
        DataLinkConverter converter = link(csv("Id,Amount\n1,10\n2,20\n"), new DataTableDataSink(List.of(), true, true));

        // The only problem reported is a warning that the column store has no primary keys; it
        // does not stop the conversion.
        assertEquals(List.of("WARNING: " + Messages.getString("DataTableConverter.NoPrimaryKeysColumnstore")),
            messages(converter.prepareToConvert(null)));
        converter.performConversion();
        // Conversion removes the link from the matrix. The key texts become the integers 1 and 2
        // because the Id column of the CSV holds numbers.
        assertNull(matrix.get(DataLink.cDataLinkConfigurationProperty));
        assertEquals("Id", id.get(Properties.cQuantizedCategoryStateProperty).getField().getName());
        assertEquals(List.of(1, 2), id.getItems().stream().map(i -> i.get(Properties.cQuantizedItemValueProperty))
            .collect(Collectors.toList()));
        // Amount becomes a SUM data item, and the cell for key 2 holds 20 from the second CSV row.
        assertEquals("SUM of Amount", data.getItemAt(0).get(Properties.cDataItemStateProperty).toString());
        assertEquals(20.0, cell(id.getItemAt(1), data.getItemAt(0)));
        // With both flags of the sink true the update behaviour is REMOVE_ITEMS; the database
        // test, with both flags false, expects KEEP_ALL.
        assertEquals(UpdateBehavior.REMOVE_ITEMS, aggregation().getImportOptions().getUpdateBehavior());
    }

    @Test
    void aKeyColumnTheSourceLacksStopsTheConversionWithItsMessage() throws Exception
    {
        // The key column Code is not among the CSV's columns Id and Amount. prepareToConvert still
        // only warns, and the failure comes later, from performConversion, as a
        // ConversionException carrying the missing key column message.
        category("Id", DataTableKeys.cPrimaryKeyColumnsKey, List.of("Code"), DataTableKeys.cPrimaryKeyProperty, "1");
        DataLinkConverter converter = link(csv("Id,Amount\n1,10\n"), new DataTableDataSink(List.of(), true, true));

        assertEquals(List.of("WARNING: " + Messages.getString("DataTableConverter.NoPrimaryKeysColumnstore")),
            messages(converter.prepareToConvert(null)));
        assertEquals(Messages.getString("DataTableConverter.MissingKeyColumnConversionError"),
            assertThrows(ConversionException.class, converter::performConversion).getMessage());
    }

    @Test
    void databaseKeysAreCheckedAgainstTheTablesPrimaryKey() throws Exception
    {
        // The plugin is started before the factory lookup below and stopped at the end of the
        // test. In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database and its SALES table alive
        // after the setup connection closes.
        com.sytalin.dataimport.core.internal.Plugin plugin = new com.sytalin.dataimport.core.internal.Plugin();
        plugin.start();
        String url = "jdbc:h2:mem:convertlink;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE SALES(ID INT PRIMARY KEY, NAME VARCHAR(20), AMOUNT DOUBLE)");
            s.execute("INSERT INTO SALES VALUES (1, 'North', 10), (2, 'South', 20), (3, 'East', 30)");
        }
        QDatabaseDataSource source = (QDatabaseDataSource)TwoDimensionalDataSourceRegistry.instance()
            .findFactory("jdbc-data-source").create();
        source.setConnectionInfo(new ConnectionInfo(url, "org.h2.Driver"));
        // With only a query and no table, prepareToConvert warns that there is no primary key; ID
        // is not even among the query's columns.
        source.setSql("SELECT AMOUNT FROM SALES");
        Category id = category("Id", DataTableKeys.cPrimaryKeyColumnsKey, List.of("ID"),
            DataTableKeys.cPrimaryKeyProperty, "1", "2");
        id.set(DataTableKeys.cPrimaryLabelColumnKey, "NAME");
        DataTableDataSink sink = new DataTableDataSink(List.of(), false, false);
        assertEquals(List.of("WARNING: " + Messages.getString("DataTableConverter.NoPrimaryKeyMsg")),
            messages(link(source, sink).prepareToConvert(null)));

        // Once the source names SALES, whose primary key is ID, prepareToConvert reports no
        // problems. The second call to link replaces the first DataLink.
        source.setTable("SALES");
        DataLinkConverter converter = link(source, sink);
        assertEquals(List.of(), converter.prepareToConvert(null));
        converter.performConversion();
        // An SQL key field takes over the keys: the raw key text is cleared.
        assertNull(id.getItemAt(0).get(DataTableKeys.cPrimaryKeyProperty));
        // The key text "2" becomes the integer 2.
        assertEquals(2, id.getItemAt(1).get(Properties.cQuantizedItemValueProperty));
        // A key the table did not have yet gives an item named by its label.
        assertEquals("East", id.getItemAt(2).getName());
        assertEquals(UpdateBehavior.KEEP_ALL, aggregation().getImportOptions().getUpdateBehavior());
        plugin.stop();
    }

    @Test
    void matrix2DRowsNamedByTheFirstColumnAndColumnsAsDataItems() throws Exception
    {
        // Region is marked as the row category and its items name values of the first column.
        // Quarter is marked as the column category and its items name the columns Q1 and Q2.
        Category region = category("Region", Matrix2DDataSink.cImportNameKey, "Region",
            Matrix2DDataSink.cImportNameKey, "North", "South");
        region.set(Matrix2DDataSink.cImportCategoryLocationKey, "row");
        Category quarter = category("Quarter", Matrix2DDataSink.cImportCategoryLocationKey, "column",
            Matrix2DDataSink.cImportNameKey, "Q1", "Q2");
        DataLinkConverter converter = link(csv("Region,Q1,Q2\nNorth,1,2\nSouth,3,4\n"), new Matrix2DDataSink(true, false));

        // With this sink the only problem is the duplicate names warning, and it does not stop the
        // conversion.
        assertEquals(List.of("WARNING: " + Messages.getString("Matrix2DSinkConverter.DuplicateNamesWarning")),
            messages(converter.prepareToConvert(null)));
        converter.performConversion();
        assertEquals("Region", region.get(Properties.cQuantizedCategoryStateProperty).getField().getName());
        // The location marker is cleared, and the column category becomes the data item category.
        // The South and Q2 cell holds 4, from the row "South,3,4".
        assertNull(region.get(Matrix2DDataSink.cImportCategoryLocationKey));
        assertEquals("South", region.getItemAt(1).get(Properties.cQuantizedItemValueProperty));
        assertEquals(quarter, aggregation().getDataItemCategory().getCategory());
        assertEquals(4.0, cell(region.getItemAt(1), quarter.getItemAt(1)));
        assertEquals(UpdateBehavior.REMOVE_ITEMS, aggregation().getImportOptions().getUpdateBehavior());
    }

    @Test
    void matrix2DOutlineRowsAreNumberedPastTheUsersOwnItems() throws Exception
    {
        // Rows holds r1, then "mine" with no import name, then r2. The CSV has only the column Q1
        // and two data rows.
        Category rows = category("Rows", Matrix2DDataSink.cImportCategoryLocationKey, "row",
            Matrix2DDataSink.cImportNameKey, "r1");
        rows.addItem("mine");
        rows.addItem("r2").set(Matrix2DDataSink.cImportNameKey, "r2");
        category("Quarter", Matrix2DDataSink.cImportCategoryLocationKey, "column", Matrix2DDataSink.cImportNameKey, "Q1");
        DataLinkConverter converter = link(csv("Q1\n1\n3\n"), new Matrix2DDataSink(false, true));

        assertEquals(List.of(), converter.prepareToConvert(null));
        converter.performConversion();
        // The imported items are numbered 1 and 2 in order, skipping "mine", which keeps no value.
        assertEquals(Arrays.asList(1, null, 2), rows.getItems().stream()
            .map(i -> i.get(Properties.cQuantizedItemValueProperty)).collect(Collectors.toList()));
        assertTrue(aggregation().isIncludeAllRows());
        assertEquals(UpdateBehavior.KEEP_ALL, aggregation().getImportOptions().getUpdateBehavior());
    }

    @Test
    void olapSingleItemColumnBecomesAHiddenItemCategory() throws Exception
    {
        // Region is declared as a category column and Amount as an item column using the maximum.
        // Amount is the only item column, so the converter puts it in a hidden item category that
        // becomes the matrix's second category.
        Category region = category("Region", ImportPropertyKeys.cImportNameKey, "Region",
            ImportPropertyKeys.cImportNameKey, "North", "South");
        DataLinkConverter converter = link(csv("Region,Amount\nNorth,10\nSouth,20\nNorth,5\n"), new OLAP2DDataSink(
            new ColumnDefinition[] { new ColumnDefinition("Region", QColumnDefinition.Type.Category, false, List.of()),
                new ColumnDefinition("Amount", QColumnDefinition.Type.Item, false, List.of(ItemType.cMaximum)) },
            null, false, true, false));

        assertEquals(List.of(), converter.prepareToConvert(null));
        converter.performConversion();
        assertEquals("North", region.getItemAt(0).get(Properties.cQuantizedItemValueProperty));
        assertTrue(aggregation().getImportOptions().isHideItemCategory());
        QCategory hidden = matrix.getCategories().get(1);
        assertEquals("MAX of Amount", hidden.getItemAt(0).get(Properties.cDataItemStateProperty).toString());
        // North appears twice in the CSV, with 10 and 5, so its MAX cell is 10.
        assertEquals(10.0, cell(region.getItemAt(0), hidden.getItemAt(0)));
    }

    @Test
    void aSharedCategoryTakesNoFieldOfTheSourceWhoseValuesAreOfAnotherType() throws Exception
    {
        // numbers comes from a CSV whose Region column holds 1, so its values are numbers. The
        // region category already quantizes that field, while the linked CSV has text such as
        // North under Region.
        IAggregationField numbers = XTwoDimensionalDataAggregatedDataSource.cFactory.create(csv("Region\n1\n"))
            .getTable().getField("Region");
        Category region = new Category("Region");
        region.set(Properties.cQuantizedCategoryStateProperty, new QuantizedField(numbers, new AllValues()));
        matrix.addCategory(region);
        DataLinkConverter converter = link(csv("Region,Amount\nNorth,10\n"), new OLAP2DDataSink(new ColumnDefinition[0],
            null, false, false, false));
        converter.prepareToConvert(null);
        converter.performConversion();

        // Because the types differ, the text Region field is not added to the category as a
        // secondary field.
        assertEquals(List.of(), QuantizedCategory.of(region).getSecondaryQuantizedFields());
    }

    @Test
    void grantsFollowTheDataLinkGrantsForEveryRoleButTheModeler() throws Exception
    {
        // A second matrix shows that the grants are split per matrix: whatever changes for Sales
        // must leave Other as it was.
        QMatrix other = ((Model)document.getModel()).createEmptyMatrix("Other");
        XInternalRole modeler = (XInternalRole)document.getModelerRole();
        // The modeler and the editor may update the data links of this matrix; the editor also
        // holds the model-wide query grant and the viewer the model-wide aggregation grant.
        modeler.grant(DataLinkGrants.cUpdateDataLinks.create(document.getModel(), matrix));
        editor.grant(DataLinkGrants.cUpdateDataLinks.create(document.getModel(), matrix));
        editor.grant(AggregationGrants.cQuery.create(document.getModel()));
        viewer.grant(AggregationGrants.cAggregation.create(document.getModel()));
        category("Region", ImportPropertyKeys.cImportNameKey, "Region", ImportPropertyKeys.cImportNameKey, "North");
        DataLinkConverter converter = link(csv("Region\nNorth\n"), new OLAP2DDataSink(new ColumnDefinition[0], null,
            false, false, false));
        converter.prepareToConvert(null);
        converter.performConversion();

        // The editor's link update grant becomes an aggregation update grant on this matrix. The
        // modeler, who held the same link grant, is expected to get none.
        assertTrue(editor.can(AggregationGrants.cUpdate.create(document.getModel(), matrix)));
        // Query needs the manage grant too: the model-wide query grant is broken up around this matrix.
        assertFalse(editor.can(AggregationGrants.cQuery.create(document.getModel(), matrix)));
        assertTrue(editor.can(AggregationGrants.cQuery.create(document.getModel(), other)));
        assertFalse(editor.can(AggregationGrants.cDataSources.create(document.getModel())));
        assertFalse(modeler.can(AggregationGrants.cUpdate.create(document.getModel(), matrix)));
        // The model-wide aggregation grant is broken up the same way, and goes.
        assertFalse(viewer.can(AggregationGrants.cUpdate.create(document.getModel(), matrix)));
        assertTrue(viewer.can(AggregationGrants.cUpdate.create(document.getModel(), other)));
        // The viewer keeps the data sources grant, while the editor never had it.
        assertTrue(viewer.can(AggregationGrants.cDataSources.create(document.getModel())));
    }
}
