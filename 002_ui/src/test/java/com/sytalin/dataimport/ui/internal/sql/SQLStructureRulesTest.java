/*
 * Tests rules for SQL structure editing in the data-import UI against an in-memory H2 database
 * holding CUSTOMERS and ORDERS. The tables are created once per class, and each test gets a
 * freshly built ORDERS model. The tests cover three rules: the join panel's child-column choice
 * when the table is switched, which items a remove action takes from a mixed selection, and an
 * edit of a calculated field that the database refuses. Swing work runs through edt so that
 * assertions see its result.
 */
package com.sytalin.dataimport.ui.internal.sql;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.aggregation.core.api.sql.XSQLField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * The SQL structure rules: the join panel's column choice on a table switch, what removing a selection takes, and
 * an edit of a calculated field the database refuses.
 */
class SQLStructureRulesTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the model's own connections see the tables made in create.
     */
    private static final String URL = "jdbc:h2:mem:sqlstructurerules;DB_CLOSE_DELAY=-1";

    /**
     * Held open for the whole class and closed in close.
     */
    private static Connection keepOpen;
    private XSQLAggregationTable orders;

    @BeforeAll
    static void create() throws Exception
    {
        // Must run before read, which builds the model from the ORDERS table that this creates.
        keepOpen = DriverManager.getConnection(URL, "sa", "");
        try (Statement s = keepOpen.createStatement())
        {
            s.execute("CREATE TABLE CUSTOMERS(CUSTOMER_ID INT PRIMARY KEY, NAME VARCHAR(20))");
            s.execute("CREATE TABLE ORDERS(ORDER_ID INT PRIMARY KEY, CUSTOMER_ID INT, AMOUNT DOUBLE)");
        }
    }

    @AfterAll
    static void close() throws Exception
    {
        keepOpen.close();
    }

    @BeforeEach
    void read()
    {
        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        // Rebuilt before each test, so joins and calculated fields added by one test do not reach
        // the next.
        orders = (XSQLAggregationTable)XSQLAggregatedDataSource.cFactory.create("Orders",
            new ConnectionInfo(URL, "org.h2.Driver", login), null, null, "ORDERS", false, 1).getTable();
    }

    @Test
    void joinPreselectsTheChildColumnByNameOnATableSwitch() throws Exception
    {
        JoinPanel panel = new JoinPanel(null, orders);
        // Gives the panel a parent window.
        new JDialog().setContentPane(panel);
        List<JList> lists = findAll(panel, JList.class);
        ComboBox<?> tables = findAll(panel, ComboBox.class).get(0);
        edt(() -> {
            // Selects the second parent column; the assertion below expects the child column
            // chosen by that name, CUSTOMER_ID.
            lists.get(0).setSelectedIndex(1);
            panel.update();
        });

        // Switching the table to ORDERS and back chooses the column of the parent column's name.
        for (int table : new int[] {1, 0})
        {
            // Switches to index 1 and then back to 0, each followed by an update.
            edt(() -> {
                tables.setSelectedIndex(table);
                panel.update();
            });
            // A second update makes the assertion also cover an update after the switch.
            edt(panel::update);
            assertEquals("CUSTOMER_ID", ((AbstractDatabaseObject<?>)lists.get(1).getSelectedValue()).getName());
        }
    }

    @Test
    void removeTakesOnlyTheFieldsOfAMixedSelectionAndNeverAColumn() throws Exception
    {
        orders.join("CUSTOMER_ID", "CUSTOMERS", "CUSTOMER_ID");
        XSQLAggregationJoinTable join = orders.getJoinedTables().get(0);
        XSQLCustomField twice = orders.addCalculatedField("Twice", "AMOUNT * 2");
        SQLDataSourceTreeBrowser browser = new SQLDataSourceTreeBrowser();
        browser.setContext(orders.getSource(), () -> {});

        // A calculated field together with the plain column AMOUNT leaves the action disabled.
        assertFalse(new RemoveFieldJoinAction(browser, List.of(twice, (XSQLField)orders.getField("AMOUNT")), null).isEnabled());
        RemoveFieldJoinAction remove = new RemoveFieldJoinAction(browser, List.<IHasSource>of(join, twice), null);
        assertTrue(remove.isEnabled());
        // Only the calculated field goes; the join is still the one joined table afterwards.
        remove.actionPerformed(null);
        assertNull(orders.getField("Twice"));
        assertEquals(List.of(join), orders.getJoinedTables());
    }

    @Test
    void anEditTheDatabaseRefusesKeepsTheFieldAsItWas() throws Exception
    {
        XSQLCustomField twice = orders.addCalculatedField("Twice", "AMOUNT * 2");
        CustomSQLPanelClient client = new CustomSQLPanelClient(orders, twice);
        // The field being edited is not offered as one of its own inputs.
        assertFalse(client.getAvailableFields().contains(twice));

        // NOPE is not a column, so the database refuses the SQL and the refusal text names it.
        String refused = client.setCustomSQLField("Thrice", "NOPE * 3");
        assertTrue(refused.contains("NOPE"), refused);
        // Neither the rename to Thrice nor the new SQL took effect.
        assertEquals(List.of("Twice", "AMOUNT * 2"), List.of(twice.getName(), twice.getRawSQL()));
    }

    private static void edt(Runnable work) throws Exception
    {
        // Blocks until the work has run on the event thread; called from that thread itself, it
        // throws an Error instead.
        SwingUtilities.invokeAndWait(work);
    }
}
