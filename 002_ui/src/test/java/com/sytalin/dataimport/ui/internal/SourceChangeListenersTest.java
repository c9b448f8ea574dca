/*
 * Starts the core and UI plug-ins once for the class, then drives documents through the host the
 * way a user does. The work runs on the event thread while the test thread answers every
 * JOptionPane question with Yes. One test deletes matrices from the File menu: only deleting the
 * last matrix that reads a source asks a question and removes that source, and undo brings it
 * back. The other two open a document with one SQL source over two root tables and check that it
 * is split into one source per table after a question. Without permission to modify sources, that
 * split waits until a role change comes with the permission restored. answeringYes does the
 * polling, and tablesRead builds the short state strings that the assertions compare.
 */
package com.sytalin.dataimport.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.SubxURL;
import com.subx.general.core.api.permission.IPermissionManager;
import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.role.XSession;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregationMatrixWarmup;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The document listeners of Plugin.start: a source no matrix uses any longer is
 * removed after a question; the SQL sources of several root tables of an opened document are
 * split by root table after a question.
 */
class SourceChangeListenersTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The core plug-in starts before the UI plug-in, the same order StartedPlugins uses.
        new com.sytalin.dataimport.core.internal.Plugin().start();
        new Plugin().start();
    }

    /**
     * Depth-first search of the component tree; returns the first JOptionPane found, or null when
     * there is none.
     */
    private static JOptionPane optionPaneIn(Container container)
    {
        for (Component c : container.getComponents())
        {
            // A JOptionPane is itself a Container, so it is tested before recursing into
            // containers.
            JOptionPane found = c instanceof JOptionPane ? (JOptionPane)c
                : c instanceof Container ? optionPaneIn((Container)c) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the work on the event thread and answers Yes, as a user would, to each question it
     * leads to, also to those asked once it is done.
     *
     * @return the questions' messages
     */
    private static List<String> answeringYes(Runnable work) throws Exception
    {
        // Counts down once the work has finished; the finally block makes this happen even if the
        // work throws.
        CountDownLatch done = new CountDownLatch(1);
        List<String> messages = new ArrayList<>();
        // Each dialog is answered at most once: Set.add returns false for a window already
        // handled, so a dialog still showing on a later poll is not read again.
        Set<Window> answered = new HashSet<>();
        // invokeLater rather than invokeAndWait, because a modal question blocks the work on the
        // event thread and the test thread must stay free to answer it.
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
        // Polls every 25 ms and stops only after 20 polls in a row with the work done and no new
        // question, about half a second of quiet. Questions queued to appear after the work
        // returns are therefore still caught.
        for (int quiet = 0; quiet < 20;)
        {
            Thread.sleep(25);
            int before = messages.size();
            // This scan can run while a modal dialog blocks the work, because a showing modal
            // dialog keeps dispatching events in its own loop.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                {
                    JOptionPane option = window instanceof JDialog && window.isShowing() && answered.add(window)
                        ? optionPaneIn((JDialog)window) : null;
                    if (option != null)
                    {
                        messages.add(String.valueOf(option.getMessage()));
                        // Records the message first, then gives the pane the value that the Yes
                        // button would set.
                        option.setValue(JOptionPane.YES_OPTION);
                    }
                }
            });
            // For example, quiet stays at 0 while the work is still running; once it is done,
            // polls with no new message count 1, 2 and so on up to 20. A question arriving at
            // count 7 resets quiet to 0.
            quiet = done.getCount() == 0 && messages.size() == before ? quiet + 1 : 0;
        }
        return messages;
    }

    /**
     * Opens the document on the event thread and hands back its frame.
     */
    private static ModelFrame open(ModelDocument document) throws Exception
    {
        AtomicReference<ModelFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> frame.set(Application.instance().openDocument(document)));
        return frame.get();
    }

    /**
     * Selects the matrix's tab and picks File > Delete Matrix.
     */
    private static void deleteFromFileMenu(ModelFrame frame, QMatrix matrix)
    {
        frame.findUIForView(frame.getModelDocument().getModelingMatrixViewFor(matrix), true).setSelected(true);
        // File is taken as menu 0, and items are matched by text. Every item titled Delete Matrix
        // is clicked; if none is found, nothing happens.
        JMenu file = frame.getJMenuBar().getMenu(0);
        for (Component item : file.getMenuComponents())
        {
            if (item instanceof JMenuItem && "Delete Matrix".equals(((JMenuItem)item).getText()))
            {
                ((JMenuItem)item).doClick();
            }
        }
    }

    @Test
    void removingTheLastMatrixOnASourceRemovesItAfterYesAsOneUndoableStep(@TempDir Path dir) throws Exception
    {
        ModelDocument document = new ModelDocument("Sales");
        QModel model = document.getModel();
        XAggregatedDataSourceManager manager = XAggregatedDataSourceManager.cFactory.getManager(model);
        // Creates a new source from the provider with id text-data-source; orElseThrow fails the
        // test if the registry offers no such provider.
        ITwoDimensionalDataSource text = QDataSourceRegistry.getInstance(document).get2DDataSourceProviders().stream()
            .filter(p -> p.getId().equals("text-data-source")).map(DataSourceProvider::createSource).findFirst().orElseThrow();
        ((XText2DDataSource)text).setURL(new SubxURL(Files.writeString(dir.resolve("s.csv"), "a,b\n1,2\n").toFile()));
        // One aggregated source is shared by the First and Second import matrices; Plain has no
        // source.
        IAggregatedDataSource source = manager.addDataSource(XTwoDimensionalDataAggregatedDataSource.cFactory.create(text));
        QMatrix first = DataImportFactory.createDataImportMatrix(model, source, "First");
        QMatrix second = DataImportFactory.createDataImportMatrix(model, source, "Second");
        QMatrix plain = ((QInternalModel)model).createEmptyMatrix("Plain");
        ModelFrame frame = open(document);

        // A matrix without a source, and one whose source another matrix still reads, ask nothing.
        assertEquals(List.of(), answeringYes(() -> {
            deleteFromFileMenu(frame, plain);
            // After First is deleted, Second still reads the source, so no question is asked.
            deleteFromFileMenu(frame, first);
        }));
        // The source survives both deletions above.
        assertEquals(List.of(source), manager.getDataSources());

        // Deleting Second leaves the source with no reader, which must raise exactly one question
        // naming the source's label.
        List<String> questions = answeringYes(() -> deleteFromFileMenu(frame, second));
        assertEquals(1, questions.size());
        assertTrue(questions.get(0).contains(source.getLabel()), questions.get(0));
        // After Yes, both the matrix and its source are gone.
        assertEquals(List.of(), model.getMatrices());
        assertEquals(List.of(), manager.getDataSources());

        // Undo runs on the event thread; a single undo must bring the source back.
        SwingUtilities.invokeAndWait(() -> document.getUndoManager().undo());
        assertEquals(List.of(source), manager.getDataSources());
    }

    /**
     * A document of a legacy source on the tables REGIONS and SALES, a matrix on each root table,
     * and a matrix without a source.
     */
    private static ModelDocument legacyDocument(String database) throws Exception
    {
        // A named in-memory H2 database; DB_CLOSE_DELAY=-1 keeps its tables after this connection
        // closes, so the source can read them later. The name differs per test, which keeps each
        // test's tables apart.
        ConnectionInfo info = new ConnectionInfo("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", "org.h2.Driver",
            new Properties());
        try (Connection connection = info.connect(); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE REGIONS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            statement.execute("CREATE TABLE SALES (ID INT PRIMARY KEY, AMOUNT INT)");
        }
        ModelDocument document = new ModelDocument("Legacy");
        QModel model = document.getModel();
        // A single source lists both tables as root tables, the state the split converts.
        SQLAggregatedDataSource legacy = new SQLAggregatedDataSource("Legacy", info);
        legacy.setRootTableNames(List.of("REGIONS", "SALES"));
        XAggregatedDataSourceManager.cFactory.getManager(model).addDataSource(legacy);
        // Both matrices read the same source, and each is given its own root table name. The
        // assertions after the split show each matrix ending up with the table of that name.
        for (String table : List.of("REGIONS", "SALES"))
        {
            QMatrix matrix = DataImportFactory.createDataImportMatrix(model, legacy, table);
            ((AggregationMatrix)QAggregationMatrix.getAggregationMatrix(matrix)).setRootTableName(table);
        }
        ((QInternalModel)model).createEmptyMatrix("Plain");
        return document;
    }

    /**
     * @return the table each matrix's source reads, by matrix, or "-" for none; after the split
     *         the legacy source is gone
     */
    private static List<String> tablesRead(ModelDocument document)
    {
        // Lists matrices in model order, each as name:tables, then sources:count. For example,
        // REGIONS:[REGIONS, SALES] before the split becomes REGIONS:[REGIONS] after it. The cast
        // assumes every source is an SQLAggregatedDataSource.
        List<String> tables = new ArrayList<>();
        for (QMatrix matrix : document.getModel().getMatrices())
        {
            IAggregatedDataSource source = QAggregationMatrix.getAggregationMatrix(matrix).getDataSource();
            tables.add(matrix.getName() + ":" + (source == null ? "-" : ((SQLAggregatedDataSource)source).getTableNames()));
        }
        tables.add("sources:" + XAggregatedDataSourceManager.cFactory.getManager(document.getModel()).getDataSources().size());
        return tables;
    }

    @Test
    void openingADocumentSplitsItsLegacySourcesByRootTableAfterYes() throws Exception
    {
        ModelDocument document = legacyDocument("split");

        // The question arises from opening the document; answeringYes keeps waiting until it has
        // been asked and answered.
        List<String> questions = answeringYes(() -> Application.instance().openDocument(document));

        // Exactly one question, carrying the splitter's conversion message.
        assertEquals(List.of(Messages.getString("SQLDataSourceTableSplitter.ConversionMessage")), questions);
        // Two sources, one per root table, replace the single legacy one, and Plain stays without
        // a source.
        assertEquals(List.of("REGIONS:[REGIONS]", "SALES:[SALES]", "Plain:-", "sources:2"), tablesRead(document));
        // The split leaves the document dirty and removes its entry under
        // DATA_SOURCES_NEEDING_SPLIT.
        assertTrue(document.isDirty());
        assertNull(document.get(AggregationMatrixWarmup.DATA_SOURCES_NEEDING_SPLIT));
    }

    @Test
    void withoutPermissionTheSplitWaitsForARoleChange() throws Exception
    {
        ModelDocument document = legacyDocument("waiting");
        // Refuses only cCanModifyDataSource; every other permission passes.
        IPermissionManager noSourceChanges = new IPermissionManager()
        {
            @Override
            public <S, C> void assertPermission(XPermission<S, C> permission, S sender, C context)
                throws PermissionException
            {
                if (permission == IAggregatedDataSource.cCanModifyDataSource)
                {
                    throw new PermissionException("read only");
                }
            }
        };
        // Registered before the document opens so that the split is refused, and removed in
        // finally so later tests run without it even if an assertion fails.
        XPermission.addManager(noSourceChanges);
        ModelFrame frame;
        try
        {
            frame = open(document);
            // Empty work simply waits for the quiet period, showing that opening asked nothing.
            assertEquals(List.of(), answeringYes(() -> {}));
            // A role change that still may not change the sources splits nothing either.
            assertEquals(List.of(), answeringYes(() -> frame.setSession(new XSession(document.getModelerRole()))));
            // The single source still covers both tables.
            assertEquals(List.of("REGIONS:[REGIONS, SALES]", "SALES:[REGIONS, SALES]", "Plain:-", "sources:1"),
                tablesRead(document));
        }
        finally
        {
            XPermission.removeManager(noSourceChanges);
        }

        // With the manager removed, the same kind of role change now performs the deferred split
        // and asks one question.
        List<String> questions = answeringYes(() -> frame.setSession(new XSession(document.getModelerRole())));

        assertEquals(1, questions.size());
        assertEquals(List.of("REGIONS:[REGIONS]", "SALES:[SALES]", "Plain:-", "sources:2"), tablesRead(document));
    }
}
