/*
 * Exercises the database source against an in-memory H2 database built once for the class: SALES
 * with a primary key and three rows, REGIONS with the key NAME and no rows, and NOCOLS with no
 * columns. The plugin is started and stopped around each test, and newSource takes a source from
 * the "jdbc-data-source" factory and sets the H2 connection. The tests cover what createDataSource
 * and apply return for a table, a SELECT and other SQL, the listener events when SQL and table
 * replace each other, the row limit rules, convert, and storing, reading and copying the settings.
 */
package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.engine.api.QModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

class DatabaseDataSourceTest
{
    /**
     * In H2, DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is
     * open, so the tables made in createDatabase last for every test.
     */
    private static final String URL = "jdbc:h2:mem:dbsource;DB_CLOSE_DELAY=-1";
    private static final ConnectionInfo H2 = new ConnectionInfo(URL, "org.h2.Driver");

    private final Plugin plugin = new Plugin();
    private final QModel model = new ModelDocument().getModel();

    @BeforeAll
    static void createDatabase() throws SQLException
    {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE SALES(ID INT PRIMARY KEY, REGION VARCHAR(20), AMOUNT DOUBLE)");
            s.execute("INSERT INTO SALES VALUES (1, 'North', 10), (2, 'South', 20), (3, 'North', 5)");
            s.execute("CREATE TABLE REGIONS(NAME VARCHAR(20) PRIMARY KEY, MANAGER VARCHAR(20))");
            // A table with no columns, so that a TABLE statement on it yields a result without
            // columns.
            s.execute("CREATE TABLE NOCOLS()");
        }
    }

    @BeforeEach
    void start() throws Exception
    {
        plugin.start();
    }

    @AfterEach
    void stop() throws Exception
    {
        plugin.stop();
    }

    private static QDatabaseDataSource newSource()
    {
        QDatabaseDataSource source = (QDatabaseDataSource)TwoDimensionalDataSourceRegistry.instance()
            .findFactory("jdbc-data-source").create();
        source.setConnectionInfo(H2);
        return source;
    }

    private static List<String> fieldNames(IAggregatedDataSource source)
    {
        return source.getTable().getAvailableFields().stream().map(f -> f.getName()).collect(Collectors.toList());
    }

    @Test
    void createsSourcesOnTheTableOrTheQuery() throws IOException
    {
        QDatabaseDataSource source = newSource();
        // A table source becomes an XSQLAggregatedDataSource on that table. Its fields follow the
        // column order, ID is flagged as the primary key, and the join and row limit settings
        // carry over.
        source.setTable("SALES");
        source.setAutoDiscoverJoins(true);
        source.setMaxRowsEnabled(true);
        source.setMaxRowsValue(2);
        XSQLAggregatedDataSource table = (XSQLAggregatedDataSource)source.createDataSource();
        assertEquals("SALES", table.getTableName());
        assertEquals(List.of("ID", "REGION", "AMOUNT"), fieldNames(table));
        assertTrue(table.getTable().getField("ID").isPrimaryKey());
        assertTrue(table.isAutoDiscoverJoins() && table.isMaxRowsEnabled());
        assertEquals(2, table.getMaxRowsValue());

        // Setting SQL after a table switches to a query source, whose fields are the select list
        // including the alias TOTAL.
        source.setSql("SELECT REGION, SUM(AMOUNT) AS TOTAL FROM SALES GROUP BY REGION");
        XSQLAggregatedDataSource query = (XSQLAggregatedDataSource)source.createDataSource();
        assertEquals(source.getSql(), query.getSQL());
        assertEquals(List.of("REGION", "TOTAL"), fieldNames(query));
    }

    @Test
    void refusesQueriesWithoutColumnsAndCachesNonSelectStatements() throws IOException
    {
        QDatabaseDataSource source = newSource();
        // A SELECT with an empty select list is refused with an IOException.
        source.setSql("SELECT FROM SALES");
        assertThrows(IOException.class, source::createDataSource);

        // Fails the strict check (not SELECT/WITH) but passes the lenient one.
        source.setSql("TABLE SALES");
        XTwoDimensionalDataAggregatedDataSource cached =
            assertInstanceOf(XTwoDimensionalDataAggregatedDataSource.class, source.createDataSource());
        // The result wraps the database source itself as a two-dimensional source and has the same
        // columns as SALES. A TABLE statement on NOCOLS is refused, like the empty select list,
        // and DELETE is refused as well.
        assertSame(source, cached.getDataSource());
        assertEquals(List.of("ID", "REGION", "AMOUNT"), fieldNames(cached));
        source.setSql("TABLE NOCOLS");
        assertThrows(IOException.class, source::createDataSource);

        source.setSql("DELETE FROM SALES");
        assertThrows(IOException.class, source::createDataSource);
    }

    @Test
    void applyUpdatesAnSQLSourceInPlaceAndReplacesOthers() throws IOException
    {
        QDatabaseDataSource source = newSource();
        source.setTable("SALES");
        XSQLAggregatedDataSource original = (XSQLAggregatedDataSource)source.createDataSource();
        assertEquals(List.of("ID", "REGION", "AMOUNT"), fieldNames(original));

        // When apply is given an SQL source, a new table or query updates that same object in
        // place: its table name, its SQL text and its fields all change.
        source.setTable("REGIONS");
        assertSame(original, source.apply(original));
        assertEquals("REGIONS", original.getTableName());
        assertEquals(List.of("NAME", "MANAGER"), fieldNames(original));

        source.setSql("SELECT NAME FROM REGIONS");
        assertSame(original, source.apply(original));
        assertEquals("SELECT NAME FROM REGIONS", original.getSQL());
        assertEquals(List.of("NAME"), fieldNames(original));

        // A TABLE statement makes apply return the wrapping source instead, and applying a table
        // setting to that wrapper gives a new SQL source rather than changing it.
        source.setSql("TABLE REGIONS");
        IAggregatedDataSource cached = source.apply(original);
        assertInstanceOf(XTwoDimensionalDataAggregatedDataSource.class, cached);
        source.setTable("SALES");
        IAggregatedDataSource replaced = source.apply(cached);
        assertNotSame(cached, replaced);
        assertEquals("SALES", ((XSQLAggregatedDataSource)replaced).getTableName());
    }

    @Test
    void sqlAndTableClearEachOtherAndNotify()
    {
        QDatabaseDataSource source = newSource();
        // Events are collected in the order they fire.
        List<String> events = new ArrayList<>();
        QDatabaseDataSource.Listener listener = new QDatabaseDataSource.Listener()
        {
            @Override
            public void sqlQueryChanged(QDatabaseDataSource s)
            {
                events.add("sql");
            }

            @Override
            public void queryTablesChanged(QDatabaseDataSource s)
            {
                events.add("tables");
            }
        };
        source.addListener(listener);

        source.setTable("SALES");
        source.setSchema("PUBLIC");
        source.setCatalog("DBSOURCE");
        source.setSql("SELECT * FROM SALES");
        // A query clears the table, schema and catalog.
        assertNull(source.getTable());
        assertNull(source.getSchema());
        assertNull(source.getCatalog());

        source.setTable("REGIONS");
        assertNull(source.getSql());
        source.setTable("REGIONS");
        // Empty SQL does not clear the table the way a real query does, yet the last expected
        // event is still "sql".
        source.setSql("");
        assertEquals("REGIONS", source.getTable());
        assertEquals(List.of("tables", "sql", "sql", "tables", "sql"), events);
    }

    @Test
    void rowLimitRules()
    {
        DatabaseDataSource source = (DatabaseDataSource)TwoDimensionalDataSourceRegistry.instance()
            .findFactory("jdbc-data-source").create();
        source.setTable("SALES");
        // Without connection info the limit syntax is unknown and the row limit cannot be set.
        assertTrue(source.hasUnknownLimitSyntax());
        assertFalse(source.canSetMaxRows());

        source.setConnectionInfo(H2);
        assertFalse(source.hasUnknownLimitSyntax());
        // With the H2 connection the row limit can be set, but only for a table source and not for
        // a query.
        assertTrue(source.canSetMaxRows());
        source.setSql("SELECT * FROM SALES");
        assertFalse(source.canSetMaxRows());

        source.setMaxRowsValue(25);
        source.setMaxRowsValue(0);
        source.setMaxRowsValue(-1);
        // Values below 1 are not taken: after 25, 0 and -1 the value is still 25.
        assertEquals(25, source.getMaxRowsValue());
    }

    @Test
    void convertMakesAnEditableSourceFromAnSQLSource() throws IOException
    {
        QDatabaseDataSource source = newSource();
        source.setSql("SELECT * FROM SALES");
        XSQLAggregatedDataSource query = (XSQLAggregatedDataSource)source.createDataSource();
        query.setCatalog("DBSOURCE");
        query.setSchema("PUBLIC");
        // From a query source, convert keeps the SQL and the connection info and takes the given
        // model. Table, catalog and schema stay null even though they were set on the query
        // source.
        QDatabaseDataSource fromQuery = DatabaseDataSource.convert(query, null, model);
        assertEquals("SELECT * FROM SALES", fromQuery.getSql());
        assertEquals(H2, fromQuery.getConnectionInfo());
        assertSame(model, ((DatabaseDataSource)fromQuery).getModel());
        assertNull(fromQuery.getTable());
        assertNull(fromQuery.getCatalog());
        assertNull(fromQuery.getSchema());

        source.setTable("SALES");
        source.setAutoDiscoverJoins(true);
        source.setMaxRowsEnabled(true);
        source.setMaxRowsValue(2);
        XSQLAggregatedDataSource table = (XSQLAggregatedDataSource)source.createDataSource();
        table.setCatalog("DBSOURCE");
        table.setSchema("PUBLIC");
        // From a table source, convert takes the table, catalog, schema, join and row limit
        // settings.
        QDatabaseDataSource fromTable = DatabaseDataSource.convert(table, null, model);
        assertNull(fromTable.getSql());
        assertEquals("SALES", fromTable.getTable());
        assertEquals("DBSOURCE", fromTable.getCatalog());
        assertEquals("PUBLIC", fromTable.getSchema());
        assertTrue(fromTable.isAutoDiscoverJoins() && fromTable.isMaxRowsEnabled());
        assertEquals(2, fromTable.getMaxRowsValue());

        source.setTable("REGIONS");
        // When a table is passed as the second argument, its name wins: REGIONS, although the SQL
        // source is on SALES.
        QDatabaseDataSource fromGivenTable =
            DatabaseDataSource.convert(table, source.createDataSource().getTable(), model);
        assertEquals("REGIONS", fromGivenTable.getTable());
    }

    @Test
    void configurationAndCopyKeepTheSettings()
    {
        QDatabaseDataSource source = newSource();
        source.setTable("SALES");
        source.setSchema("PUBLIC");
        source.setCatalog("DBSOURCE");
        source.setAutoDiscoverJoins(true);
        source.setMaxRowsEnabled(true);
        source.setMaxRowsValue(2);
        XTwoDimensionalDataSourceConfiguration config = XTwoDimensionalDataSourceConfiguration.create();
        // The settings are stored into a fresh configuration; reading them on another source
        // restores them and sets the given model, and copy(null) keeps them too.
        source.storeConfiguration(config, null);

        DatabaseDataSource read = (DatabaseDataSource)newSource();
        read.readConfiguration(config, model);
        assertSameSettings(source, read);
        assertSame(model, read.getModel());
        assertSameSettings(source, ((DatabaseDataSource)source).copy(null));

        // An empty configuration resets everything: no table, both flags off and the row limit
        // back to 1000.
        read.readConfiguration(XTwoDimensionalDataSourceConfiguration.create(), null);
        assertNull(read.getTable());
        assertFalse(read.isAutoDiscoverJoins() || read.isMaxRowsEnabled());
        assertEquals(1000, read.getMaxRowsValue());
    }

    private static void assertSameSettings(QDatabaseDataSource expected, QDatabaseDataSource actual)
    {
        assertEquals(expected.getTable(), actual.getTable());
        assertEquals(expected.getSchema(), actual.getSchema());
        assertEquals(expected.getCatalog(), actual.getCatalog());
        assertEquals(expected.isAutoDiscoverJoins(), actual.isAutoDiscoverJoins());
        assertEquals(expected.isMaxRowsEnabled(), actual.isMaxRowsEnabled());
        assertEquals(expected.getMaxRowsValue(), actual.getMaxRowsValue());
    }
}
