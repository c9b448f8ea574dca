/*
 * Drives the data browser tool pane of documents opened in the running application: context menus
 * are opened with a simulated right click, nodes are renamed through the tree model, and modal
 * dialogs are answered from the test thread. Class setup points the configuration folder at a
 * temporary folder, clears the user data library singleton and records the host's listeners before
 * both plug-ins start; class teardown undoes each step. Each test begins with a document whose
 * matrix imports a small CSV file, with the pane shown. Swing work goes through onEdt, and answer
 * waits for a dialog the event thread opens and answers it.
 */
package com.sytalin.dataimport.ui.internal;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.iapi.preferences.FileConfiguration;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalData;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.dataimport.core.iapi.QUserDataLibrary;
import com.sytalin.dataimport.core.internal.UserDataLibrary;
import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.api.XDataSourcePanelRegistry;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.dataimport.ui.internal.actions.ShowDataBrowserPaneAction;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The data browser tool pane of a document, driven through its trees' context menus.
 */
class DataBrowserPaneTest
{
    /**
     * Started once in start and stopped in stop; shared by every test of the class.
     */
    private static final com.sytalin.dataimport.core.internal.Plugin core =
        new com.sytalin.dataimport.core.internal.Plugin();
    private static final Plugin ui = new Plugin();

    /**
     * Static, so one folder serves the whole class: it holds the configuration folder, the CSV
     * file and the exported files.
     */
    @TempDir
    static Path dir;

    /**
     * The folder property as it was before the class ran, or null if it was unset, so that stop
     * can put it back.
     */
    private static String savedFolder;
    /**
     * Listeners the host had before the plug-ins started; stop removes only listeners that are not
     * in this list.
     */
    private static List<IListener> hostListeners;
    /**
     * Every frame a test opens, extra documents included; JUnit builds a new instance for each
     * test, so this list holds one test's frames only.
     */
    private final List<ModelFrame> frames = new ArrayList<>();
    private ModelFrame frame;
    private XAggregatedDataSourceManager manager;
    /**
     * Aggregation view of the matrix built in openDocument; tests read its source, its update time
     * and its matrix from it.
     */
    private QAggregationMatrix sales;
    private DataBrowserPane pane;

    @BeforeAll
    static void start() throws Exception
    {
        savedFolder = System.getProperty(FileConfiguration.cFolderProperty);
        // Set before the library is cleared and the plug-ins start, so both read and write their
        // configuration inside the temporary folder.
        System.setProperty(FileConfiguration.cFolderProperty, dir.resolve("config").toString());
        resetLibrary();
        // Taken before core and ui start, so any listener they add is absent from the snapshot.
        hostListeners = applicationListeners();
        core.start();
        ui.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        ui.stop();
        core.stop();
        // The UI plug-in's stop leaves its listeners on the host; taken off for the next test class.
        applicationListeners().stream().filter(l -> !hostListeners.contains(l)).forEach(Application.instance()::removeListener);
        if (savedFolder == null)
            System.clearProperty(FileConfiguration.cFolderProperty);
        else
            System.setProperty(FileConfiguration.cFolderProperty, savedFolder);
        resetLibrary();
    }

    private static List<IListener> applicationListeners() throws Exception
    {
        // The notifier is reached by reflection; List.of copies the array into an unmodifiable
        // list, so a saved snapshot does not change when listeners are added later.
        Field notifier = Application.class.getDeclaredField("notifier");
        notifier.setAccessible(true);
        return List.of(((IndirectNotifier)notifier.get(Application.instance())).getListenerArray(IListener.class));
    }

    /** The library is read again from the configuration folder now set, as at the next start. */
    private static void resetLibrary() throws Exception
    {
        Field instance = UserDataLibrary.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Setting the static field to null needs no instance, so the first argument of set is
        // null.
        instance.set(null, null);
    }

    /** A document with a matrix importing every row of a CSV file, and its data browser shown. */
    @BeforeEach
    void openDocument() throws Exception
    {
        // A header row and three data rows, two of them for North; the file is written again
        // before each test, replacing the previous test's file.
        Path file = Files.writeString(dir.resolve("sales.csv"), "Region,Amount\nNorth,10\nSouth,20\nNorth,5\n");
        XDelimitedText2DDataSource text = XDelimitedText2DDataSource.cFactory.create();
        text.setURL(file.toUri().toURL());
        text.setDelimiters(",");
        // With the first row as headers the fields are named Region and Amount.
        text.setFirstRowIsHeaders(true);
        // Opening a document touches Swing, so it runs on the event thread.
        frame = onEdt(this::openFrame);
        manager = XAggregatedDataSourceManager.cFactory.getManager(frame.getModel());
        IAggregatedDataSource source = manager.addDataSource(XTwoDimensionalDataAggregatedDataSource.cFactory.create(text));
        source.setLabel("Sales CSV");
        QMatrix matrix = DataImportFactory.createDataImportMatrix(frame.getModel(), source, "Sales");
        List<IAggregationField> fields = new ArrayList<>(source.getTable().getAvailableFields());
        // The row field is put first, ahead of the available fields Region and Amount, so
        // setup2DTable gets the list in that order.
        fields.add(0, source.getTable().getRowField());
        DataImportFactory.setup2DTable(matrix, fields);
        sales = QAggregationMatrix.getAggregationMatrix(matrix);
        pane = showPane(frame);
    }

    @AfterEach
    void closeDocuments()
    {
        // Disposal runs on the event thread and covers every frame the test opened, not only
        // frame.
        onEdt(() -> {
            frames.forEach(f -> f.getFrame().dispose());
            return null;
        });
    }

    private ModelFrame openFrame()
    {
        // Called through onEdt, so the document opens on the event thread.
        ModelFrame opened = Application.instance().openNewDocument();
        frames.add(opened);
        return opened;
    }

    private static DataBrowserPane showPane(ModelFrame frame)
    {
        return onEdt(() -> {
            // Validation lays out the new pane; the search is limited to this frame, so with
            // several documents open the pane of the right one is found.
            frame.setToolPaneShowing(true, ShowDataBrowserPaneAction.cDataBrowserToolPane);
            frame.getFrame().validate();
            return findAll(frame.getFrame(), DataBrowserPane.class).get(0);
        });
    }

    @Test
    void modelTabShowsSourcesAndQueriesAndActsOnThem() throws Exception
    {
        // Tab 0 lists the data source and then each query as its query name followed by its matrix
        // name, as the later rename to Sales Query - Sales shows.
        JTree tree = tab(pane, 0);
        assertEquals(List.of("Sales CSV", "Sales - Sales"), shown(tree));

        choose(tree, "Sales CSV", "Create Import Matrix");
        assertEquals(List.of("Sales CSV", "Sales - Sales", "Imported Data - Imported Data"), shown(tree));

        choose(tree, "Sales - Sales", "Update");
        assertNotNull(sales.getLastUpdated());

        // Renamed in place; a query name another query has is refused.
        rename(tree, "Sales CSV", "Regional Sales");
        assertEquals("Regional Sales", sales.getDataSource().getLabel());
        // Refused because another query is already named Imported Data; the next rename still
        // finds the node labelled Sales - Sales only because of that.
        rename(tree, "Sales - Sales", "Imported Data");
        rename(tree, "Sales - Sales", "Sales Query");
        assertEquals("Sales Query", manager.getNameForQuery(sales.getMatrix()));

        // Disconnecting the last matrix asks whether to remove the source too: no.
        choose(tree, "Imported Data - Imported Data", "Disconnect from Data Source");
        answer(() -> choose(tree, "Sales Query - Sales", "Disconnect from Data Source"), button("No"));
        assertNull(sales.getDataSource());
        assertEquals(List.of("Regional Sales"), shown(tree));
    }

    @Test
    void modelTabEditsAndRemovesASource() throws Exception
    {
        JTree tree = tab(pane, 0);
        answer(() -> choose(tree, "Sales CSV", "Edit Data Source..."), dialog -> {
            // The first text field of the edit dialog holds the source's label.
            findAll(dialog, JTextField.class).get(0).setText("Edited Sales");
            button("OK").accept(dialog);
        });
        assertEquals("Edited Sales", sales.getDataSource().getLabel());

        // OK confirms the removal, which empties both the manager and the tree.
        answer(() -> choose(tree, "Edited Sales", "Remove Data Source"), button("OK"));
        assertEquals(List.of(), manager.getDataSources());
        assertEquals(List.of(), shown(tree));
    }

    @Test
    void libraryTabKeepsWhatIsAddedToItForTheNextStart() throws Exception
    {
        JTree model = tab(pane, 0);
        choose(model, "Sales CSV", "Create Import Matrix");
        // Each added query appears in the library tab under its query name, without the matrix
        // name, after its source.
        choose(model, "Sales - Sales", "Add to Library");
        choose(model, "Imported Data - Imported Data", "Add to Library");
        JTree library = tab(pane, 1);
        assertEquals(List.of("Sales CSV", "Sales", "Imported Data"), shown(library));

        // Renamed in place; a name another query has is refused.
        rename(library, "Imported Data", "Sales");
        rename(library, "Imported Data", "Imports");

        // At the next start the library is read from the user's configuration.
        resetLibrary();
        ModelFrame next = onEdt(this::openFrame);
        JTree kept = tab(showPane(next), 1);
        assertEquals(List.of("Sales CSV", "Sales", "Imports"), shown(kept));
        // The matrix added from the library is compared with the original: same source label, all
        // rows included, same number of categories and the data items Region and Amount.
        choose(kept, "Sales", "Add to Model");
        QAggregationMatrix added = QAggregationMatrix.getAggregationMatrix(next.getModel().getMatrices().get(0));
        assertEquals("Sales CSV", added.getDataSource().getLabel());
        assertTrue(added.isIncludeAllRows());
        assertEquals(sales.getMatrix().getCategories().size(), added.getMatrix().getCategories().size());
        assertEquals(List.of("Region", "Amount"), added.getDataItemCategory().getCategory().getItems().stream()
            .map(QItem::getName).collect(Collectors.toList()));

        // Removing the source also removes its queries: the tree and the library's queries are
        // both empty.
        answer(() -> choose(kept, "Sales CSV", "Remove from Library"), button("OK"));
        assertEquals(List.of(), shown(kept));
        assertEquals(List.of(), QUserDataLibrary.instance().getQueries());
    }

    @Test
    void exportedFileOpensInAnotherDocument() throws Exception
    {
        File exported = dir.resolve("sales.imp").toFile();
        answer(() -> choose(tab(pane, 0), "Sales - Sales", "Export to File..."), dialog -> {
            JFileChooser chooser = findAll(dialog, JFileChooser.class).get(0);
            // The name is given without an extension and the test expects sales.imp, so the export
            // adds the extension.
            chooser.setSelectedFile(new File(exported.getParentFile(), "sales"));
            chooser.approveSelection();
        });
        assertTrue(exported.isFile());

        ModelFrame other = onEdt(this::openFrame);
        DataBrowserPane otherPane = showPane(other);
        // Tab 2 reads import files; openFile types the path into its first text field.
        JTree files = tab(otherPane, 2);
        openFile(otherPane, exported);
        assertEquals(List.of("Sales CSV", "Sales"), shown(files));
        choose(files, "Sales", "Add to Model");
        assertEquals("Sales CSV", QAggregationMatrix.getAggregationMatrix(other.getModel().getMatrices().get(0)).getDataSource().getLabel());

        // A file that is no import file is reported, and the tree keeps the file read before.
        File bad = Files.writeString(dir.resolve("bad.imp"), "Region,Amount").toFile();
        answer(() -> openFile(otherPane, bad), button("OK"));
        assertEquals(List.of("Sales CSV", "Sales"), shown(files));
    }

    /**
     * Another plug-in's kind of source is offered, imported through its own panel, and shown
     * in the data browser through its own browser.
     */
    @Test
    void anotherPlugInsSourceTypeUsesItsPanelAndBrowser() throws Exception
    {
        // All three registrations use the same key or class and are undone in finally, so other
        // tests never see the other source type.
        TwoDimensionalDataSourceRegistry.instance().register("other-source", new OtherFactory());
        XDataSourcePanelRegistry.getInstance().register("other-source", OtherPanel::new);
        IDataSourceTreeBrowser.cRegistry.register(OtherAggregatedSource.class, OtherBrowser.class);
        try
        {
            ModelFrame other = onEdt(this::openFrame);
            JMenuItem item = onEdt(() -> {
                // Relies on the menu bar layout: the third menu's first component is the submenu
                // whose items offer the source types by label.
                JMenu imports = (JMenu)other.getFrame().getJMenuBar().getMenu(2).getMenuComponent(0);
                return Arrays.stream(imports.getMenuComponents()).map(JMenuItem.class::cast)
                    .filter(i -> "Other Source".equals(i.getText())).findFirst().get();
            });
            // The click opens a modal dialog, so it goes through answer rather than onEdt.
            answer(item::doClick, dialog -> {
                // The dialog must hold exactly one panel registered for the source type.
                assertEquals(1, findAll(dialog, OtherPanel.class).size());
                button("OK").accept(dialog);
            });
            IAggregatedDataSource imported = QAggregationMatrix.getAggregationMatrix(other.getModel().getMatrices().get(0)).getDataSource();
            // The field names come from the column names OtherSource returns from getData.
            assertEquals(List.of("Name", "Value"), imported.getTable().getAvailableFields().stream()
                .map(IAggregationField::getName).collect(Collectors.toList()));

            // Added straight to the manager, without an import, so the tree shows a source whose
            // class only OtherBrowser is registered for.
            XAggregatedDataSourceManager.cFactory.getManager(other.getModel()).addDataSource(new OtherAggregatedSource());
            JTree tree = tab(showPane(other), 0);
            int row = shown(tree).indexOf("Other Rows");
            // The tooltip is read by calling the renderer for the row directly rather than by
            // hovering over it.
            String tip = onEdt(() -> ((JComponent)tree.getCellRenderer().getTreeCellRendererComponent(tree,
                tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false)).getToolTipText());
            assertEquals("Rows of another plug-in", tip);
        }
        finally
        {
            TwoDimensionalDataSourceRegistry.instance().unregister("other-source");
            XDataSourcePanelRegistry.getInstance().unregister("other-source");
            IDataSourceTreeBrowser.cRegistry.unregister(OtherAggregatedSource.class);
        }
    }

    // @formatter:off
    /** Another plug-in's two-dimensional source: a table of two rows. */
    static class OtherSource implements ITwoDimensionalDataSource
    {
        /**
         * Two rows with a String column and an Integer column, so the imported table has the
         * fields Name and Value.
         */
        @Override public ITwoDimensionalData getData(IAuthInfoContext context) {
            return new TwoDimensionalData(List.of("Name", "Value"), List.of(DataType.String, DataType.Integer),
                List.of(new Object[] { "a", 1 }, new Object[] { "b", 2 }));
        }
        @Override public boolean canGetData() { return true; }
        @Override public IField[] getDescription() { return new IField[0]; }
        /**
         * Looks up the registered factory, so it finds it only while the test's registration is in
         * place.
         */
        @Override public OtherFactory getFactory() { return (OtherFactory)TwoDimensionalDataSourceRegistry.instance().findFactory("other-source"); }
        @Override public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context) { }
        @Override public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context) { }
        @Override public ITwoDimensionalDataSource copy(Object context) { return new OtherSource(); }
    }

    static class OtherFactory extends AbstractTwoDimensionalDataSourceFactory<OtherSource>
    {
        OtherFactory() { super(null, true); }
        @Override public String getLabel() { return "Other Source"; }
        @Override public String getDescription() { return "Rows of another plug-in."; }
        @Override public OtherSource create() { return new OtherSource(); }
    }

    static class OtherPanel extends AbstractDataSourcePanel
    {
        private ITwoDimensionalDataSource source;
        @Override public void setup(ITwoDimensionalDataSource dataSource, QMatrix matrix, QModelDocumentFrame frame) { source = dataSource; }
        @Override public ITwoDimensionalDataSource getDataSource() { return source; }
    }

    /** Another plug-in's aggregated source, of a class no browser of this plug-in is for. */
    static class OtherAggregatedSource implements IAggregatedDataSource
    {
        /**
         * The table comes from the standard wrapper around an OtherSource, so it has the fields
         * Name and Value.
         */
        private final IAggregatedDataSource rows = XTwoDimensionalDataAggregatedDataSource.cFactory.create(new OtherSource());
        private String label = "Other Rows";
        @Override public IAggregationTable getTable() { return rows.getTable(); }
        @Override public String getLabel() { return label; }
        @Override public void setLabel(String label) { this.label = label; }
        @Override public List<NameValuePair> getDescription() { return List.of(); }
        @Override public boolean canRefresh() { return false; }
        @Override public boolean canExport() { return false; }
        @Override public void refresh() { }
        @Override public boolean isCancelable() { return false; }
        @Override public void setSuppressNotification(boolean suppress, boolean discard) { }
        @Override public IAggregatedDataSource clone() { return new OtherAggregatedSource(); }
        /**
         * No listener is kept and false is returned, so this source never notifies anyone.
         */
        @Override public boolean addListener(IListener listener) { return false; }
        @Override public boolean removeListener(IListener listener) { return false; }
    }

    public static class OtherBrowser extends IDataSourceTreeBrowser.Default
    {
        /**
         * The fixed text the test compares with the renderer's tooltip.
         */
        @Override protected String getTooltipFor(Object value) { return "Rows of another plug-in"; }
    }
    // @formatter:on

    // ---- driving the pane ------------------------------------------------------------------

    private static JTree tab(DataBrowserPane pane, int index)
    {
        return onEdt(() -> {
            JTabbedPane tabs = findAll(pane, JTabbedPane.class).get(0);
            // Selecting the tab and validating its window lays out the tab's contents before the
            // first DataBrowserTree in it is looked up.
            tabs.setSelectedIndex(index);
            pane.getTopLevelAncestor().validate();
            return findAll((Container)tabs.getComponentAt(index), DataBrowserTree.class).get(0);
        });
    }

    private static void openFile(DataBrowserPane pane, File file)
    {
        onEdt(() -> {
            // The first text field of tab 2; postActionEvent fires its action listeners as
            // pressing Enter would.
            JTextField name = findAll((Container)findAll(pane, JTabbedPane.class).get(0).getComponentAt(2), JTextField.class).get(0);
            name.setText(file.getPath());
            name.postActionEvent();
            return null;
        });
    }

    /** @return the labels of the tree's rows once the expansions queued have been done */
    private static List<String> shown(JTree tree)
    {
        // An empty call through invokeAndWait returns only after events queued before it, such as
        // tree expansions posted later, have run.
        onEdt(() -> null);
        // Each row's label is the text the tree itself would give for that node.
        return onEdt(() -> IntStream.range(0, tree.getRowCount())
            .mapToObj(row -> tree.convertValueToText(tree.getPathForRow(row).getLastPathComponent(), false, false, false, row, false))
            .collect(Collectors.toList()));
    }

    private static TreePath select(JTree tree, String label)
    {
        // select is also called inside onEdt from choose and rename; shown then runs directly on
        // the event thread, so nesting does not deadlock.
        int row = shown(tree).indexOf(label);
        // The message is the label sought, so a failure names the missing node.
        assertTrue(row >= 0, label);
        tree.setSelectionRow(row);
        return tree.getPathForRow(row);
    }

    /** Picks the item of the context menu shown for the node; the item must be enabled. */
    private static void choose(JTree tree, String label, String item)
    {
        onEdt(() -> {
            Rectangle bounds = tree.getPathBounds(select(tree, label));
            // A right-button press at two pixels inside the node, flagged as a popup trigger,
            // makes the tree show its context menu.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 2, bounds.y + 2, 1, true, MouseEvent.BUTTON3));
            // The menu just shown is the first element of the selection path; clearing the path
            // closes it before its item is clicked directly.
            JPopupMenu menu = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
            MenuSelectionManager.defaultManager().clearSelectedPath();
            JMenuItem menuItem = Arrays.stream(menu.getSubElements()).map(JMenuItem.class::cast)
                .filter(i -> i.getText().equals(item)).findFirst().get();
            // A disabled item fails the test, with the item text as message, instead of being
            // clicked silently.
            assertTrue(menuItem.isEnabled(), item);
            menuItem.doClick();
            return null;
        });
    }

    private static void rename(JTree tree, String label, String name)
    {
        onEdt(() -> {
            // Same call a cell editor makes on commit; for a refused name the label stays
            // unchanged.
            tree.getModel().valueForPathChanged(select(tree, label), name);
            return null;
        });
    }

    /** Runs the step on the event thread and, while the modal dialog it opens is shown, answers it. */
    private static void answer(Runnable step, Consumer<JDialog> answer) throws Exception
    {
        // Queued without waiting, because invokeAndWait would keep the test thread blocked until
        // the modal dialog closes.
        SwingUtilities.invokeLater(step);
        AtomicReference<JDialog> shown = new AtomicReference<>();
        // Polls every 50 ms, at most 200 times, about ten seconds, for a dialog to show.
        for (int i = 0; i < 200 && shown.get() == null; i++)
        {
            Thread.sleep(50);
            onEdt(() -> {
                // Takes the first showing dialog of any window, so only one dialog is expected at
                // a time.
                Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst()
                    .ifPresent(w -> shown.set((JDialog)w));
                return null;
            });
        }
        assertNotNull(shown.get(), "no dialog was shown");
        // Answered later, so that a dialog the answer opens in turn cannot hold up this thread.
        SwingUtilities.invokeLater(() -> answer.accept(shown.get()));
        // Waits up to the same ten seconds for the dialog to hide, then fails while any dialog,
        // listed by title, is still showing.
        for (int i = 0; i < 200 && onEdt(shown.get()::isShowing); i++)
            Thread.sleep(50);
        assertEquals(List.of(), onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
            .map(w -> ((JDialog)w).getTitle()).collect(Collectors.toList())), "dialogs still shown");
    }

    private static Consumer<JDialog> button(String text)
    {
        // Clicks the first button with exactly this text anywhere in the dialog; if there is none,
        // get throws and the test fails.
        return dialog -> findAll(dialog, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
    }

    private static <T> T onEdt(Callable<T> call)
    {
        // On the event thread the call runs directly, which lets helpers nest calls through onEdt.
        if (SwingUtilities.isEventDispatchThread())
            return uncheckedCall(call);
        AtomicReference<T> result = new AtomicReference<>();
        try
        {
            // invokeAndWait wraps any exception of the runnable, here the AssertionError from
            // uncheckedCall, in an InvocationTargetException.
            SwingUtilities.invokeAndWait(() -> result.set(uncheckedCall(call)));
        }
        catch (Exception e)
        {
            // Rethrows the cause of that wrapper; an interruption has no cause and gives an
            // AssertionError without one.
            throw new AssertionError(e.getCause());
        }
        return result.get();
    }

    private static <T> T uncheckedCall(Callable<T> call)
    {
        try
        {
            return call.call();
        }
        catch (Exception e)
        {
            // Every exception becomes an AssertionError, so callers need no throws clause and the
            // test fails with the cause attached.
            throw new AssertionError(e);
        }
    }
}
