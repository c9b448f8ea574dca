/*
 * Drives the database item of the import menu through its dialog pane against an in-memory H2
 * database. start points the configuration folder at a temporary directory, creates the tables and
 * starts both plugins, and stop undoes each step. Each test opens a fresh document frame that is
 * disposed afterwards. edt runs a piece of work on the event thread and waits for what it queued.
 * answering runs work that may open option dialogs and clicks OK on each, typing the given texts.
 * Tests find widgets by type or text, act on them, and then read the created source or the model's
 * matrices.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.button;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.iapi.preferences.FileConfiguration;
import com.subx.general.data.core.api.jdbc.IConnectionConfigurationManager;
import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.general.data.core.iapi.jdbc.ConnectionConfigurationManager;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.IntegerTextField;
import com.subx.general.ui.iapi.widgets.RadioButton;
import com.subx.general.ui.iapi.widgets.TextField;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.XDriverInfo;
import com.subx.jdbc.core.api.XDriverRegistry;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.internal.Plugin;
import com.sytalin.dataimport.ui.internal.matrix.MaxRowsWidget;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenTypes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * The database item of the import menu, run through its dialog pane on an H2
 * database the test creates.
 */
class DatabaseImportTest
{
    /**
     * DB_CLOSE_DELAY=-1 asks H2 to keep the in-memory database alive after connections close. This
     * part is also what the pane's URL properties field shows, which one test checks.
     */
    private static final String DATABASE = "dbimport;DB_CLOSE_DELAY=-1";
    private static final String URL = "jdbc:h2:mem:" + DATABASE;

    /**
     * Both plugins are started and stopped by hand in start and stop, around all tests of the
     * class.
     */
    private static final com.sytalin.dataimport.core.internal.Plugin core =
        new com.sytalin.dataimport.core.internal.Plugin();
    private static final Plugin ui = new Plugin();

    /**
     * Shared by the whole class: it holds the configuration folder and the driver jar one test
     * builds.
     */
    @TempDir
    static Path dir;
    /**
     * Null when the property was unset, in which case stop clears the property instead of
     * restoring it.
     */
    private static String savedFolder;
    /**
     * Opened in start and closed only in stop, so the tables stay available to every test.
     */
    private static Connection keepOpen;
    private ModelFrame frame;

    @BeforeAll
    static void start() throws Exception
    {
        savedFolder = System.getProperty(FileConfiguration.cFolderProperty);
        // Saved connections and other configuration written during the tests therefore go under
        // the class's temporary directory.
        System.setProperty(FileConfiguration.cFolderProperty, dir.resolve("config").toString());
        keepOpen = DriverManager.getConnection(URL, "sa", "");
        try (Statement s = keepOpen.createStatement())
        {
            // SALES has three rows, so a row limit of 2 is below its size.
            s.execute("CREATE TABLE SALES(ID INT PRIMARY KEY, REGION VARCHAR(20), AMOUNT DOUBLE)");
            s.execute("INSERT INTO SALES VALUES (1, 'North', 10), (2, 'South', 20), (3, 'North', 5)");
            // REGIONS has a MANAGER column, which the search test finds by column name.
            s.execute("CREATE TABLE REGIONS(NAME VARCHAR(20) PRIMARY KEY, MANAGER VARCHAR(20))");
            s.execute("CREATE TABLE CUSTOMERS(CUSTOMER_ID INT PRIMARY KEY, NAME VARCHAR(20), CITY VARCHAR(20))");
            // The only foreign key, ORDERS to CUSTOMERS, is what join discovery is expected to
            // follow.
            s.execute("CREATE TABLE ORDERS(ORDER_ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMERS, AMOUNT DOUBLE)");
        }
        // Plugins start only after the tables exist.
        core.start();
        ui.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Stopped in the reverse order of start.
        ui.stop();
        core.stop();
        keepOpen.close();
        if (savedFolder == null)
        {
            System.clearProperty(FileConfiguration.cFolderProperty);
        }
        else
        {
            System.setProperty(FileConfiguration.cFolderProperty, savedFolder);
        }
    }

    @BeforeEach
    void open() throws Exception
    {
        // Each test gets a new document frame, so matrix counts start at zero.
        frame = edt(Application.instance()::openNewDocument);
    }

    @AfterEach
    void close() throws Exception
    {
        edt(() -> {
            frame.getFrame().dispose();
            return null;
        });
    }

    @Test
    void tableModeImportsTheChosenTableWithJoinsAndRowLimit() throws Exception
    {
        CreateDataSourcePane pane = edt(this::newPane);
        // Before a driver and URL are chosen, the fresh pane can neither finish nor connect.
        assertFalse(edt(() -> pane.canPerformOKAction() || button(pane, "Connect").isEnabled()));
        // The texts answer the login dialog that Connect opens, with user sa and an empty
        // password.
        answering(() -> connect(pane), "sa", "");
        MaxRowsWidget maxRows = edt(() -> {
            TableSelectPane tables = find(pane, TableSelectPane.class, t -> true);
            tables.databaseTree.setSelectionPath(path(tables.databaseTree, "SALES"));
            // The first checkbox in the table pane is join discovery; the result asserts
            // isAutoDiscoverJoins.
            find(tables, CheckBox.class, b -> true).doClick();
            MaxRowsWidget widget = find(pane, MaxRowsWidget.class, w -> true);
            find(widget, CheckBox.class, b -> true).doClick();
            return widget;
        });
        // A second edt call, so the events queued by the checkbox clicks have run before the row
        // field is found and typed into.
        edt(() -> {
            IntegerTextField rows = find(maxRows, IntegerTextField.class, f -> true);
            rows.setText("2");
            // postActionEvent commits the typed value as the field's action, and update then
            // refreshes the pane's OK state.
            rows.postActionEvent();
            pane.update();
            assertTrue(pane.canPerformOKAction());
            pane.performOKAction();
            return null;
        });
        XSQLAggregatedDataSource source = (XSQLAggregatedDataSource)imported(1);
        assertEquals("SALES", source.getTableName());
        assertEquals(List.of("ID", "REGION", "AMOUNT"), fieldNames(source));
        assertTrue(source.isAutoDiscoverJoins() && source.isMaxRowsEnabled());
        assertEquals(2, source.getMaxRowsValue());
    }

    @Test
    void discoveringJoinsJoinsTheTablesTheForeignKeysReferTo() throws Exception
    {
        // Both passes import into the same document. The discovering pass creates matrix 1 and the
        // plain pass matrix 2, which is why imported is given discover ? 1 : 2.
        for (boolean discover : new boolean[] {true, false})
        {
            CreateDataSourcePane pane = edt(this::newPane);
            answering(() -> connect(pane), "sa", "");
            edt(() -> {
                TableSelectPane tables = find(pane, TableSelectPane.class, t -> true);
                tables.databaseTree.setSelectionPath(path(tables.databaseTree, "ORDERS"));
                if (discover)
                {
                    find(tables, CheckBox.class, b -> true).doClick();
                }
                pane.update();
                pane.performOKAction();
                return null;
            });
            // Each joined table becomes "parentColumn name.childColumn [fields]". For ORDERS with
            // discovery that is "CUSTOMER_ID CUSTOMERS.CUSTOMER_ID [CUSTOMER_ID, NAME, CITY]", and
            // without discovery the list is empty.
            List<String> joined = ((XSQLAggregationTable)imported(discover ? 1 : 2).getTable()).getJoinedTables().stream()
                .map(j -> j.getParentColumn() + " " + j.getName() + "." + j.getChildColumn() + " " + fieldNames(j))
                .collect(Collectors.toList());
            assertEquals(discover ? List.of("CUSTOMER_ID CUSTOMERS.CUSTOMER_ID [CUSTOMER_ID, NAME, CITY]") : List.of(), joined);
        }
    }

    @Test
    void aMousePressOnTheTableRowSelectsTheTable() throws Exception
    {
        // The pane is shown in a real dialog, so the dialog's delayed content update after the
        // click takes part in the test.
        SubxDialog dialog = edt(() -> SubxDialog.createDialog(frame.getFrame(), "Database", false));
        try
        {
            CreateDataSourcePane pane = edt(() -> {
                TwoDimensionalDataSourceProvider provider = provider();
                CreateDataSourcePane.showDataSourceConfigurationPane(dialog, frame, provider.createSource(), provider.getLabel());
                return (CreateDataSourcePane)dialog.getContentPane();
            });
            answering(() -> connect(pane), "sa", "");
            TableSelectPane tables = edt(() -> find(pane, TableSelectPane.class, t -> true));
            TreePath sales = edt(() -> {
                JTree tree = tables.databaseTree;
                TreePath path = path(tree, "SALES");
                tree.makeVisible(path);
                java.awt.Rectangle row = tree.getPathBounds(path);
                // Press, release and click are dispatched at the row's centre, as a real left
                // click would be. Only the press carries the button-down mask, and the click count
                // is 1.
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                {
                    tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                        row.x + row.width / 2, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
                }
                return path;
            });
            // The dialog updates its content 150 ms after the click; the table stays selected.
            Thread.sleep(400);
            assertEquals(sales, edt(() -> tables.databaseTree.getSelectionPath()));
            assertTrue(edt(pane::canPerformOKAction));
        }
        finally
        {
            edt(() -> {
                dialog.dispose();
                return null;
            });
        }
    }

    @Test
    void searchShowsTheTablesWhoseNamesOrColumnsMatch() throws Exception
    {
        CreateDataSourcePane pane = edt(this::newPane);
        answering(() -> connect(pane), "sa", "");
        TableSelectPane tables = edt(() -> find(pane, TableSelectPane.class, t -> true));
        // A column match shows the whole branch down to it: H2, DBIMPORT, PUBLIC, REGIONS, then
        // MANAGER. A table-name match stops at the table.
        assertEquals(List.of("H2", "DBIMPORT", "PUBLIC", "REGIONS", "MANAGER"), search(tables, "manager"));
        assertEquals(List.of("H2", "DBIMPORT", "PUBLIC", "SALES"), search(tables, "sales"));
        // An empty search shows the tables again; only containment is checked because other rows
        // also appear.
        assertTrue(search(tables, "").containsAll(List.of("REGIONS", "SALES")));
    }

    @Test
    void sqlModeImportsTheColumnsOfTheHighlightedQuery() throws Exception
    {
        CreateDataSourcePane pane = edt(this::newPane);
        answering(() -> connect(pane), "sa", "");
        RSyntaxTextArea area = edt(() -> {
            // Switches the pane to SQL mode; the SQL area only exists after this.
            button(pane, "Use SQL").doClick();
            RSyntaxTextArea text = find(pane, RSyntaxTextArea.class, a -> true);
            // The text ends with "FROM ", so the name the double-click inserts completes the
            // clause.
            text.setText("SELECT REGION, SUM(AMOUNT) AS TOTAL FROM ");
            return text;
        });
        edt(() -> {
            SQLComposerPane composer = find(pane, SQLComposerPane.class, c -> true);
            // Double-clicking the SALES node inserts its schema-qualified name, which gives
            // "PUBLIC.SALES" in the expected SQL.
            composer.doDoubleClick((MetaDataTreeModel.Node)path(composer.databaseTree, "SALES").getLastPathComponent());
            area.append(" GROUP BY REGION");
            return null;
        });
        QDatabaseDataSource source = edt(() -> find(pane, DatabaseDataSourcePanel.class, p -> true).getDataSource());
        assertEquals("SELECT REGION, SUM(AMOUNT) AS TOTAL FROM PUBLIC.SALES GROUP BY REGION", source.getSql());
        // The first token of the line, SELECT, must be highlighted as a reserved word.
        assertEquals(TokenTypes.RESERVED_WORD, (int)edt(() -> area.getTokenListForLine(0).getType()));
        edt(() -> {
            pane.update();
            assertTrue(pane.canPerformOKAction());
            pane.performOKAction();
            return null;
        });
        XSQLAggregatedDataSource imported = (XSQLAggregatedDataSource)imported(1);
        assertEquals(source.getSql(), imported.getSQL());
        // The fields are the query's result columns, including the alias TOTAL given to the
        // aggregate.
        assertEquals(List.of("REGION", "TOTAL"), fieldNames(imported));

        // An underscore inside a name keeps the name whole.
        List<String> tokens = edt(() -> {
            area.setText("SELECT SALES_ID FROM SALES");
            List<String> lexemes = new ArrayList<>();
            // Walks the paintable tokens of the first line and marks reserved words with "!".
            // "FROM!" proves FROM is highlighted, and "SALES_ID" proves the underscore did not
            // split the name.
            for (Token t = area.getTokenListForLine(0); t != null && t.isPaintable(); t = t.getNextToken())
            {
                lexemes.add(t.getLexeme() + (t.getType() == TokenTypes.RESERVED_WORD ? "!" : ""));
            }
            return lexemes;
        });
        assertTrue(tokens.containsAll(List.of("SALES_ID", "FROM!")), tokens.toString());
    }

    @Test
    void sqlTheDatabaseRefusesShowsTheValidationDialog() throws Exception
    {
        CreateDataSourcePane pane = edt(this::newPane);
        answering(() -> connect(pane), "sa", "");
        edt(() -> {
            button(pane, "Use SQL").doClick();
            find(pane, RSyntaxTextArea.class, a -> true).setText("SELECT NOPE FROM SALES");
            return null;
        });
        // No texts are given; the validation dialog is only read and confirmed with OK.
        List<String> shown = answering(() -> {
            pane.update();
            pane.performOKAction();
        });
        assertEquals(1, shown.size());
        // The message starts with the dialog title and names the unknown column. Afterwards no
        // matrix was created.
        assertTrue(shown.get(0).startsWith("SQL Not Allowed") && shown.get(0).contains("NOPE"), shown.get(0));
        assertTrue(frame.getModel().getMatrices().isEmpty());
    }

    @Test
    void savedConnectionsAreRenamedRemovedLoadedAndKept() throws Exception
    {
        CreateDataSourcePane pane = edt(this::newPane);
        edt(() -> chooseDatabase(pane));
        // Each Save prompts for a name. The two saves store the same connection as "Sales DB" and
        // "Other".
        answering(() -> button(pane, "Save...").doClick(), "Sales DB");
        answering(() -> button(pane, "Save...").doClick(), "Other");
        IConnectionConfigurationManager manager = IConnectionConfigurationManager.cRegistry.getManager();
        SubxDialog dialog = edt(() -> SubxDialog.createDialog(null, "Manage", true));
        ManageSavedConnectionsDialogPane manage = edt(() -> new ManageSavedConnectionsDialogPane(dialog));
        // Rename prompts for the new name, answered with "Sales".
        answering(() -> {
            manage.jList.setSelectedValue(manager.getConfiguration("Sales DB"), false);
            manage.rename();
        }, "Sales");
        edt(() -> {
            manage.jList.setSelectedValue(manager.getConfiguration("Other"), false);
            // Other is removed before loading Sales, so the loaded value and the stored list both
            // show the rename and the removal.
            manage.remove();
            manage.jList.setSelectedValue(manager.getConfiguration("Sales"), false);
            manage.loadConfiguration();
            return null;
        });
        // loadConfiguration hands the chosen connection back through the dialog's state.
        NamedConnection loaded = (NamedConnection)dialog.getDialogState().value;
        assertEquals("Sales", loaded.getName());
        // A separately constructed manager must also list only Sales.
        assertEquals(List.of("Sales"), new ConnectionConfigurationManager().getConfigurations().stream()
            .map(NamedConnection::getName).collect(Collectors.toList()));

        // Chosen in a new dialog, the saved connection keeps its URL and fills the URL properties.
        CreateDataSourcePane again = edt(this::newPane);
        edt(() -> {
            find(again, ConnectionCombo.class, c -> true).setSelectedItem(loaded);
            return null;
        });
        // update runs in its own edt call, after the events queued by the combo selection.
        edt(() -> {
            again.update();
            return null;
        });
        QDatabaseDataSource source = edt(() -> find(again, DatabaseDataSourcePanel.class, p -> true).getDataSource());
        assertEquals("Sales", source.getConnectionName());
        assertEquals(URL, source.getUrl());
        // The field shows the URL without its "jdbc:h2:mem:" prefix.
        assertEquals(DATABASE, edt(() -> urlField(again).getText()));

        // Opened on a source of the saved connection, the pane keeps it; an edit of the URL
        // properties makes the connection a custom one.
        QDatabaseDataSource named = (QDatabaseDataSource)edt(() -> provider().createSource());
        named.setConnectionName("Sales");
        AtomicReference<CreateDataSourcePane> reopened = new AtomicReference<>();
        // The texts answer the login dialog that opening the pane on this source shows.
        answering(() -> reopened.set(new CreateDataSourcePane(frame, named, "Sales")), "sa", "");
        edt(() -> {
            reopened.get().update();
            return null;
        });
        assertEquals(List.of("Sales", URL), List.of(named.getConnectionName(), named.getUrl()));
        edt(() -> {
            urlField(reopened.get()).setText("other");
            return null;
        });
        // Editing the URL properties rebuilds the URL as "jdbc:h2:mem:other" and clears the
        // connection name, making the connection custom.
        assertEquals(Arrays.asList(null, "jdbc:h2:mem:other"), Arrays.asList(named.getConnectionName(), named.getUrl()));
    }

    @Test
    void aDriverAddedFromAJarIsOfferedAndAuthenticateReportsTheOutcome() throws Exception
    {
        // The jar holds only the test driver's class file, copied from the test class path under
        // its package path.
        Path jar = dir.resolve("test-driver.jar");
        String entry = DatabaseImportTestDriver.class.getName().replace('.', '/') + ".class";
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out);
            InputStream in = DatabaseImportTestDriver.class.getClassLoader().getResourceAsStream(entry))
        {
            jarOut.putNextEntry(new JarEntry(entry));
            in.transferTo(jarOut);
        }
        CreateDataSourcePane pane = edt(this::newPane);
        ConnectionCombo combo = edt(() -> find(pane, ConnectionCombo.class, c -> true));
        // Choosing the find-more entry opens the prompt for a driver. Each dialog's text fields
        // receive the jar path, the driver class and the driver's name, in that order.
        answering(() -> combo.setSelectedItem(DatabaseConnectionPanel.FIND_MORE), jar.toString(),
            DatabaseImportTestDriver.class.getName(), "Test DB");
        XDriverInfo added = (XDriverInfo)edt(combo::getSelectedItem);
        assertEquals("Test DB", added.getDriverName());
        assertTrue(edt(() -> {
            List<Object> offered = new ArrayList<>();
            for (int i = 0; i < combo.getItemCount(); i++)
            {
                offered.add(combo.getItemAt(i));
            }
            return offered;
        }).contains(added));

        edt(() -> {
            urlField(pane).setText("jdbc:dbimporttest:" + DATABASE);
            return null;
        });
        // Each Test Connection shows two dialogs: the login prompt first, then the outcome. So the
        // message is read from the second entry.
        List<String> refused = answering(() -> button(pane, "Test Connection").doClick(), "bob", "secret");
        assertEquals(2, refused.size());
        assertTrue(refused.get(1).contains("Wrong user name or password"), refused.get(1));
        List<String> accepted = answering(() -> button(pane, "Test Connection").doClick(), "sa", "");
        assertTrue(accepted.get(1).contains("successful"), accepted.get(1));
    }

    @Test
    void openingAndConnectReportADriverThatCannotBeFound() throws Exception
    {
        QDatabaseDataSource source = (QDatabaseDataSource)edt(() -> provider().createSource());
        // The driver class name cannot be loaded, which the pane must report instead of failing
        // silently.
        source.setConnectionInfo(new ConnectionInfo(URL, "no.such.Driver"));
        AtomicReference<CreateDataSourcePane> pane = new AtomicReference<>();
        // Opening the pane shows exactly one dialog, which names the missing driver, and the
        // source keeps its URL.
        List<String> opening = answering(() -> pane.set(new CreateDataSourcePane(frame, source, "Sales")));
        assertEquals(1, opening.size());
        assertTrue(opening.get(0).contains("no.such.Driver"), opening.get(0));
        assertEquals(URL, source.getUrl());
        // Connect reports the same missing driver again.
        List<String> connecting = answering(() -> button(pane.get(), "Connect").doClick());
        assertTrue(connecting.get(0).contains("no.such.Driver"), connecting.get(0));
    }

    private TwoDimensionalDataSourceProvider provider()
    {
        // Picks the database provider by its id among the two-dimensional providers; orElseThrow
        // fails the test if it is not registered.
        return (TwoDimensionalDataSourceProvider)QDataSourceRegistry.getInstance(frame.getDocument())
            .get2DDataSourceProviders().stream().filter(p -> p.getId().equals("jdbc-data-source")).findFirst().orElseThrow();
    }

    /**
     * The pane the database item of the import menu shows.
     */
    private CreateDataSourcePane newPane()
    {
        TwoDimensionalDataSourceProvider provider = provider();
        return new CreateDataSourcePane(frame, provider.createSource(), provider.getLabel());
    }

    /**
     * Chooses the H2 driver, its in-memory form of URL and the database, as a user does.
     */
    private static Object chooseDatabase(CreateDataSourcePane pane)
    {
        // The H2 driver is looked up in the registry by its class name and selected in the combo,
        // as a user would pick it.
        find(pane, ConnectionCombo.class, c -> true).setSelectedItem(XDriverRegistry.cInstance.findDriver("org.h2.Driver"));
        find(pane, RadioButton.class, b -> b.getText().equals("In-Memory")).doClick();
        urlField(pane).setText(DATABASE);
        return null;
    }

    private static void connect(CreateDataSourcePane pane)
    {
        chooseDatabase(pane);
        button(pane, "Connect").doClick();
    }

    /**
     * @return the first field of the connection's URL properties
     */
    private static TextField<?> urlField(Container pane)
    {
        // Among the text fields of the pane, the first whose grandparent is the URL properties
        // panel.
        return find(pane, TextField.class, f -> f.getParent().getParent() instanceof ConnectionPropertiesPanel);
    }

    private IAggregatedDataSource imported(int matrixCount)
    {
        List<QMatrix> matrices = frame.getModel().getMatrices();
        // Checks the matrix count first, then reads the source of the last matrix in the model's
        // list.
        assertEquals(matrixCount, matrices.size());
        return ((AggregationMatrix)QAggregationMatrix.getAggregationMatrix(matrices.get(matrixCount - 1))).getDataSource();
    }

    private static List<String> fieldNames(IAggregatedDataSource source)
    {
        return fieldNames(source.getTable());
    }

    private static List<String> fieldNames(IAggregationTable table)
    {
        // Names come in the table's field order, which the tests compare against column order.
        return table.getAvailableFields().stream().map(f -> f.getName()).collect(Collectors.toList());
    }

    /**
     * Types the text into the search box of the tables.
     *
     * @return the rows the tree then shows
     */
    private static List<String> search(TableSelectPane tables, String text) throws Exception
    {
        return edt(() -> {
            // update filters the tree by the text. Only rows now visible are collected, so nodes
            // under collapsed branches do not appear.
            tables.update(text);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < tables.databaseTree.getRowCount(); i++)
            {
                rows.add(tables.databaseTree.getPathForRow(i).getLastPathComponent().toString());
            }
            return rows;
        });
    }

    private static TreePath path(JTree tree, String label)
    {
        // Breadth-first over the tree model rather than the visible rows, so nodes under collapsed
        // branches are found too. The shallowest node whose label matches wins, and a missing
        // label fails the test.
        List<TreePath> open = new ArrayList<>(List.of(new TreePath(tree.getModel().getRoot())));
        while (!open.isEmpty())
        {
            TreePath path = open.remove(0);
            if (path.getLastPathComponent().toString().equals(label))
            {
                return path;
            }
            for (int i = 0; i < tree.getModel().getChildCount(path.getLastPathComponent()); i++)
            {
                open.add(path.pathByAddingChild(tree.getModel().getChild(path.getLastPathComponent(), i)));
            }
        }
        throw new AssertionError(label + " is not in the tree");
    }

    /**
     * Runs the work on the event thread, then lets the work it queued there run.
     */
    private static <T> T edt(Callable<T> work) throws Exception
    {
        // invokeAndWait takes a Runnable, so the result and any throwable are carried out through
        // these holders.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(work.call());
            }
            catch (Throwable e)
            {
                failure.set(e);
            }
        });
        // Each empty invokeAndWait waits for everything queued before it. Three rounds let events
        // queued by the work, and by those events in turn, run before the caller continues.
        for (int i = 0; i < 3; i++)
        {
            SwingUtilities.invokeAndWait(() -> {
            });
        }
        // A failure is rethrown with its own type: exceptions as they are, anything else as an
        // Error.
        if (failure.get() instanceof Exception)
        {
            throw (Exception)failure.get();
        }
        if (failure.get() != null)
        {
            throw (Error)failure.get();
        }
        return result.get();
    }

    /**
     * Runs the work on the event thread and answers the option dialogs it opens, then and later,
     * as a user would: types the texts into each dialog's text fields in order and presses OK.
     *
     * @return for each dialog, its title followed by the texts it shows
     */
    private static List<String> answering(Runnable work, String... texts) throws Exception
    {
        // Counted down in finally, so a failing work still ends the wait.
        CountDownLatch done = new CountDownLatch(1);
        List<String> shown = new ArrayList<>();
        Set<Window> answered = new HashSet<>();
        // invokeLater rather than invokeAndWait: the work may sit in a modal dialog on the event
        // thread, and this thread must stay free to answer it.
        SwingUtilities.invokeLater(() -> {
            try
            {
                work.run();
            }
            finally
            {
                done.countDown();
            }
        });
        // Polls every 50 ms and stops after four quiet polls in a row, meaning the work is done
        // and no new dialog appeared during the poll. Any newly seen dialog resets quiet to 0, so
        // the loop lasts at least 200 ms past the last dialog.
        for (int quiet = 0, count = 0; quiet < 4; quiet = done.getCount() == 0 && count == shown.size() ? quiet + 1 : 0)
        {
            Thread.sleep(50);
            count = shown.size();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                {
                    // Window.getWindows also lists hidden windows, so only showing dialogs count.
                    // The set's add returns false for a window already handled, so each dialog is
                    // answered once.
                    JOptionPane option = window instanceof JDialog && window.isShowing() && answered.add(window)
                        ? find((JDialog)window, JOptionPane.class, o -> true) : null;
                    if (option != null)
                    {
                        // The record is the title, then the labels, then text components other
                        // than single-line fields, such as a message area.
                        StringBuilder text = new StringBuilder(((JDialog)window).getTitle());
                        findAll(option, JLabel.class).forEach(l -> text.append(' ').append(l.getText()));
                        findAll(option, JTextComponent.class).stream().filter(t -> !(t instanceof JTextField))
                            .forEach(t -> text.append(' ').append(t.getText()));
                        shown.add(text.toString());
                        List<JTextField> fields = findAll(option, JTextField.class);
                        // Fills as many fields as there are texts. Extra fields stay as they are,
                        // and extra texts are ignored.
                        for (int i = 0; i < fields.size() && i < texts.length; i++)
                        {
                            fields.get(i).setText(texts[i]);
                        }
                        // The OK button is found by the look and feel's OK text, so this depends
                        // on the default option pane labels.
                        find(option, JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText()))
                            .doClick();
                    }
                }
            });
        }
        return shown;
    }
}
