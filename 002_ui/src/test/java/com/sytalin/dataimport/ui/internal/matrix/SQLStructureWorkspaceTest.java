/*
 * Tests build an in-memory H2 database with CUSTOMERS and ORDERS once per class, import ORDERS
 * into a new matrix before each test, and exercise the SQL source's tree in the import workspace.
 * The tests cover joining CUSTOMERS, adding, editing and removing a calculated field, and refusing
 * SQL the database rejects. Join and custom SQL panels are placed in dialogs that are never shown,
 * and are driven through their lists, text fields and buttons. edt runs work on the event thread
 * and returns its result. answer also closes or continues past the dialogs the work shows and
 * collects their texts.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.button;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.find;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.dataimport.ui.internal.sql.CustomSQLPanel;
import com.sytalin.dataimport.ui.internal.sql.CustomSQLPanelClient;
import com.sytalin.dataimport.ui.internal.sql.JoinPanel;
import com.sytalin.dataimport.ui.internal.sql.SQLDataSourceTreeBrowser.JoinTablesNode;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.internal.spreadsheet.CategoryTileContainer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * The structure of an SQL source in the workspace's tree: a joined table and a calculated
 * field, made through their dialogs' panels, read into the matrix, and removed.
 */
class SQLStructureWorkspaceTest
{
    /**
     * DB_CLOSE_DELAY=-1 tells H2 to keep the named in-memory database while the JVM runs, so other
     * connections to this URL see the same tables.
     */
    private static final String URL = "jdbc:h2:mem:sqlstructure;DB_CLOSE_DELAY=-1";

    /**
     * Opened before the tables are created and closed only in stop, so the data lasts for every
     * test in the class.
     */
    private static Connection keepOpen;
    private static ModelFrame frame;
    private ConfigureMatrixImportPanel panel;
    private DataSourceTree tree;
    private QMatrix matrix;
    /**
     * The ORDERS table node, the first child of the tree's root; one test replaces it with the
     * node read again after a refresh.
     */
    private XSQLAggregationTable orders;

    @BeforeAll
    static void start() throws Exception
    {
        keepOpen = DriverManager.getConnection(URL, "sa", "");
        try (Statement s = keepOpen.createStatement())
        {
            // Worked data: Ann has orders 10 and 12 (5 + 3 = 8), Bob has order 11 (7), and all
            // orders total 15.
            s.execute("CREATE TABLE CUSTOMERS(CUSTOMER_ID INT PRIMARY KEY, NAME VARCHAR(20))");
            s.execute("CREATE TABLE ORDERS(ORDER_ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES CUSTOMERS, AMOUNT DOUBLE)");
            s.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, 'Bob')");
            s.execute("INSERT INTO ORDERS VALUES (10, 1, 5), (11, 2, 7), (12, 1, 3)");
        }
        frame = ConfigureImportFixture.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        keepOpen.close();
    }

    /**
     * ORDERS imported through the database item's pane, its workspace open.
     */
    @BeforeEach
    void open() throws Exception
    {
        // Picks the provider whose id is "jdbc-data-source" among the 2D providers; orElseThrow
        // fails setup if none is registered.
        QDatabaseDataSource source = (QDatabaseDataSource)QDataSourceRegistry.getInstance(frame.getDocument())
            .get2DDataSourceProviders().stream().filter(p -> p.getId().equals("jdbc-data-source")).findFirst()
            .orElseThrow().createSource();
        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        // The same URL and user as keepOpen, so the source reads the tables created in start.
        source.setConnectionInfo(new ConnectionInfo(URL, "org.h2.Driver", login));
        source.setTable("ORDERS");
        // The pane is built, updated and confirmed as its OK button would, with any dialogs it
        // shows answered without changes.
        ConfigureImportFixture.answeringDialogs(() -> {
            CreateDataSourcePane pane = new CreateDataSourcePane(frame, source, "Orders");
            pane.update();
            pane.performOKAction();
        }, p -> {});
        List<QMatrix> matrices = frame.getModel().getMatrices();
        // The import adds its matrix to the model, and it is taken as the last one in the list.
        matrix = matrices.get(matrices.size() - 1);
        DataImportMatrixViewUI view = ConfigureImportFixture.viewOf(frame, matrix);
        panel = (ConfigureMatrixImportPanel)ConfigureImportFixture.contentsOf(frame, view);
        tree = panel.treeComponent.dataTree;
        ConfigureImportFixture.fields(tree);
        // ORDERS is expected as the root's first child in the tree model.
        orders = (XSQLAggregationTable)tree.getModel().getChild(tree.getModel().getRoot(), 0);
    }

    @Test
    void aJoinedTablesFieldsAreOfferedReadIntoTheMatrixAndTheJoinRemoved() throws Exception
    {
        // The table's context menu must offer exactly these two items in this order.
        assertEquals(List.of("Join Table...", "Add Custom Field..."), menu(orders));

        // The panel the join item opens: the child column is offered by the parent column's type.
        SwingUtilities.invokeAndWait(() -> {
            // inDialog gives the panel a parent dialog without showing it.
            JoinPanel join = inDialog(new JoinPanel(frame, orders));
            List<JList> lists = findAll(join, JList.class);
            // Columns follow the CREATE TABLE order, so index 1 of the parent list is CUSTOMER_ID,
            // as the join's columns are checked below.
            lists.get(0).setSelectedIndex(1);
            join.update();
            // CUSTOMERS has CUSTOMER_ID INT and NAME VARCHAR, so matching the INT parent column
            // leaves one child column.
            assertEquals(1, lists.get(1).getModel().getSize());
            lists.get(1).setSelectedIndex(0);
            join.update();
            button(join, "OK").doClick();
        });
        // The test waits for the join to appear on the table instead of expecting it as soon as OK
        // returns.
        ConfigureImportFixture.waitFor(() -> !orders.getJoinedTables().isEmpty());
        XSQLAggregationJoinTable customers = orders.getJoinedTables().get(0);
        assertEquals(List.of("CUSTOMER_ID", "CUSTOMER_ID"), List.of(customers.getParentColumn(), customers.getChildColumn()));

        // Under the links node, the joined table's NAME is dragged onto the rows; AMOUNT is the data.
        ConfigureImportFixture.waitFor(() -> children(orders).get(1) instanceof JoinTablesNode);
        JoinTablesNode links = (JoinTablesNode)children(orders).get(1);
        // The joined table's children are CUSTOMER_ID and NAME, so index 1 is NAME.
        ConfigureImportFixture.waitFor(() -> children(links).contains(customers) && children(customers).size() == 2);
        IAggregationField name = (IAggregationField)children(customers).get(1);
        CategoryTileContainer rows = find(panel.configurator, CategoryTileContainer.class, axis -> axis.getAxis() == Axis.ROW);
        ConfigureImportFixture.waitFor(rows::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            // The drag path runs from the root through ORDERS and the links node to NAME, matching
            // the tree's structure.
            panel.configurator.drop(drag(new TreePath(new Object[] {tree.getModel().getRoot(), orders, links, customers, name})),
                rows, new Point(2, 2), DropAction.COPY);
            tree.invokeDoubleClickAction(ConfigureImportFixture.pathOf(tree, "AMOUNT"));
            panel.treeComponent.updateMatrix();
        });
        assertEquals(List.of("Ann", "Bob"), names(matrix.getCategories().get(0).getItems()));
        // Ann's orders sum to 5 + 3 = 8.
        assertEquals(8.0, cell(matrix, item(matrix, 0, "Ann"), item(matrix, 1, "AMOUNT")));

        // Reading the source's fields again keeps the join, and the matrix keeps reading it.
        assertEquals(List.of(), answer(() -> panel.treeComponent.refresh()));
        SwingUtilities.invokeAndWait(() -> panel.treeComponent.updateMatrix());
        // Bob's one order reads 7, so the join still feeds the matrix after the refresh.
        assertEquals(7.0, cell(matrix, item(matrix, 0, "Bob"), item(matrix, 1, "AMOUNT")));
        // The table node is read again from the source so the join below is the one produced by
        // the refresh.
        orders = (XSQLAggregationTable)orders.getSource().getTable();
        XSQLAggregationJoinTable read = orders.getJoinedTables().get(0);

        // The joined table's menu removes the join; the matrix no longer matching is answered.
        List<String> shown = answer(() -> click(read, "Remove"));
        assertTrue(orders.getJoinedTables().isEmpty());
        assertEquals(1, shown.size());
        // Once the join is gone, the table's second child is no longer a links node.
        ConfigureImportFixture.waitFor(() -> !(tree.getModel().getChild(orders, 1) instanceof JoinTablesNode));
    }

    @Test
    void aCalculatedFieldIsVerifiedAddedEditedAndRemoved() throws Exception
    {
        // The add item's panel: a field's name inserted as the database quotes it, then verified.
        CustomSQLPanel add = edt(() -> inDialog(new CustomSQLPanel(frame, new CustomSQLPanelClient(orders, null), false)));
        List<String> verified = answer(() -> {
            // The name field is the first text component that is not the SQL editor.
            find(add, JTextComponent.class, t -> !(t instanceof RSyntaxTextArea)).setText("Twice");
            // Index 2 of the column list is AMOUNT, the third column of ORDERS, which Insert puts
            // in the editor before " * 2" is appended.
            findAll(add, JList.class).get(0).setSelectedIndex(2);
            add.update();
            button(add, "Insert").doClick();
            find(add, RSyntaxTextArea.class, a -> true).append(" * 2");
            add.update();
            button(add, "Verify").doClick();
        });
        assertEquals("AMOUNT * 2", add.getSQL());
        assertEquals(List.of("The SQL expression is valid."), verified);
        edt(() -> button(add, "OK").doClick());
        XSQLCustomField twice = (XSQLCustomField)orders.getField("Twice");
        assertEquals("AMOUNT * 2", twice.getRawSQL());
        ConfigureImportFixture.waitFor(() -> children(orders).contains(twice));

        // Made a data item and read; then edited through the edit item's panel and read again.
        SwingUtilities.invokeAndWait(() -> {
            tree.invokeDoubleClickAction(ConfigureImportFixture.pathOf(tree, "Twice"));
            panel.treeComponent.updateMatrix();
        });
        // Only the data item is in the matrix, so the cell holds all orders: (5 + 7 + 3) * 2 = 30.
        assertEquals(30.0, cell(matrix, item(matrix, 0, "Twice")));
        assertTrue(menu(twice).containsAll(List.of("Edit Custom Field...", "Remove")));
        CustomSQLPanel edit = edt(() -> inDialog(new CustomSQLPanel(frame, new CustomSQLPanelClient(orders, twice), true)));
        edt(() -> {
            find(edit, RSyntaxTextArea.class, a -> true).setText("AMOUNT * 3");
            edit.update();
            button(edit, "OK").doClick();
            panel.treeComponent.updateMatrix();
        });
        // After the edit the same cell reads 15 * 3 = 45.
        assertEquals(45.0, cell(matrix, item(matrix, 0, "Twice")));

        // Removed through its menu, with the matrix that reads it answered.
        assertEquals(1, answer(() -> click(twice, "Remove")).size());
        assertEquals(null, orders.getField("Twice"));
    }

    @Test
    void sqlTheDatabaseRefusesIsReportedWithItsMessageAndNotAdded() throws Exception
    {
        CustomSQLPanel add = edt(() -> inDialog(new CustomSQLPanel(frame, new CustomSQLPanelClient(orders, null), false)));
        List<String> verified = answer(() -> {
            find(add, JTextComponent.class, t -> !(t instanceof RSyntaxTextArea)).setText("Bad");
            // NOPE is no column of ORDERS, so H2 rejects the expression.
            find(add, RSyntaxTextArea.class, a -> true).setText("NOPE * 2");
            add.update();
            button(add, "Verify").doClick();
        });
        assertEquals(1, verified.size());
        // The message is passed as the assertion text, so a failure shows what the database
        // reported.
        assertTrue(verified.get(0).contains("NOPE"), verified.get(0));
        // OK is refused with a dialog carrying the same database message, and no field is added.
        List<String> refused = answer(() -> button(add, "OK").doClick());
        assertTrue(refused.get(0).contains("NOPE"), refused.get(0));
        assertEquals(null, orders.getField("Bad"));
        // No tree child whose text starts with Bad may appear; the children are read on the event
        // thread.
        assertFalse(edt(() -> children(orders)).stream().anyMatch(f -> String.valueOf(f).startsWith("Bad")));
    }

    /**
     * Collects a node's children from the tree model in index order.
     */
    private List<Object> children(Object node)
    {
        List<Object> children = new ArrayList<>();
        for (int i = 0; i < tree.getModel().getChildCount(node); i++)
        {
            children.add(tree.getModel().getChild(node, i));
        }
        return children;
    }

    /**
     * @return the texts of the node's context menu in the workspace's tree
     */
    private List<String> menu(Object node) throws Exception
    {
        return edt(() -> {
            List<String> texts = new ArrayList<>();
            // Builds the menu the tree offers for a selection of just this node.
            JPopupMenu menu = panel.treeComponent.getContextMenu(List.of(node));
            for (int i = 0; i < menu.getComponentCount(); i++)
            {
                // Every menu component is cast to JMenuItem, so the menu must hold only menu
                // items.
                texts.add(((JMenuItem)menu.getComponent(i)).getText());
            }
            return texts;
        });
    }

    /**
     * Clicks every item with the given text and does nothing when none matches; callers run it on
     * the event thread through answer.
     */
    private void click(Object node, String text)
    {
        JPopupMenu menu = panel.treeComponent.getContextMenu(List.of(node));
        for (int i = 0; i < menu.getComponentCount(); i++)
        {
            if (((JMenuItem)menu.getComponent(i)).getText().equals(text))
            {
                ((JMenuItem)menu.getComponent(i)).doClick();
            }
        }
    }

    /**
     * Puts the panel in a dialog as its menu item does, without showing it.
     */
    private static <T extends JPanel> T inDialog(T pane)
    {
        // A modal dialog owned by the frame with an empty title is created but never shown; it
        // only hosts the panel.
        SubxDialog.createDialog(frame.getFrame(), "", true).setContentPane(pane);
        return pane;
    }

    /**
     * Builds the data a drag of the path would carry, for configurator.drop.
     */
    private java.awt.datatransfer.Transferable drag(TreePath path)
    {
        tree.setSelectionPath(path);
        Rectangle bounds = tree.getPathBounds(path);
        // A press 5 pixels inside the row's bounds lets the tree decide to start a drag from that
        // node.
        tree.shouldInitiateDrag(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 5, bounds.y + 5, 1, false,
            MouseEvent.BUTTON1));
        Clipboard clipboard = new Clipboard("drag");
        // Exporting to a private clipboard runs the tree's transfer handler without a real drag
        // gesture.
        tree.getTransferHandler().exportToClipboard(tree, clipboard, TransferHandler.COPY);
        return clipboard.getContents(null);
    }

    /**
     * Runs the work on the event thread and answers the dialogs it shows, as a user would: closes
     * message dialogs and continues past the others.
     *
     * @return the texts of the dialogs' messages
     */
    private static List<String> answer(Runnable work) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        List<String> texts = new ArrayList<>();
        // invokeLater lets this thread keep polling while the work blocks in a modal dialog on the
        // event thread.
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
        // quiet stays 0 while the work runs and then counts polls, so the loop ends after six
        // polls, about 300 ms at 50 ms each, once the work has finished.
        for (int quiet = 0; quiet < 6; quiet = done.getCount() == 0 ? quiet + 1 : 0)
        {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                {
                    if (window instanceof JDialog && window.isShowing())
                    {
                        // Option panes give their message; other dialogs fall back to their
                        // content pane.
                        JOptionPane option = find((JDialog)window, JOptionPane.class, o -> true);
                        Object message = option != null ? option.getMessage() : ((JDialog)window).getContentPane();
                        // A component message is read from its first text component; any other
                        // message is turned into text with String.valueOf.
                        texts.add(message instanceof JComponent ? find((JComponent)message, JTextComponent.class, t -> true)
                            .getText() : String.valueOf(message));
                        if (option != null)
                        {
                            // Message dialogs are closed; other dialogs are passed with their
                            // Continue button.
                            window.dispose();
                        }
                        else
                        {
                            button(window, "Continue").doClick();
                        }
                    }
                }
            });
        }
        return texts;
    }

    /**
     * Runs the work on the event thread and returns its result, rethrowing any Exception it raised
     * on the calling thread.
     */
    private static <T> T edt(java.util.concurrent.Callable<T> work) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(work.call());
            }
            catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Lambdas that return a value resolve to the Callable overload; void ones come here.
     */
    private static void edt(Runnable work) throws Exception
    {
        SwingUtilities.invokeAndWait(work);
    }
}
