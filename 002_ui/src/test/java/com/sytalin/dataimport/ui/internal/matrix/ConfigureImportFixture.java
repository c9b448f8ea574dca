/*
 * Helpers that drive the data import UI without a person at the keyboard, shared by the import
 * configuration tests. start brings up both plug-ins and a new document. importCsv writes a file
 * and runs the create-source pane's OK path, and viewOf and contentsOf then reach the resulting
 * view and its tab contents. find and findAll walk component trees depth first; answeringDialogs
 * runs work on the event thread while the test thread answers each modal dialog it opens. The tree
 * helpers read and drive a DataSourceTree whose fields sit under the root's first child, and
 * waitFor polls a condition on the event thread for about five seconds.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.ui.internal.Plugin;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;
import com.sytalin.ui.internal.general.TabView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * What the import configuration tests share: the plug-ins, a CSV file imported through the import
 * dialog's OK path, a stand-in user for the modal dialogs the code opens, the workspace's tree,
 * and the look-ups of dialog components the other UI tests use too.
 */
public final class ConfigureImportFixture
{
    /**
     * Five data rows under a header; summed per region they give North 10 + 30 = 40, South 20 + 7
     * = 27 and East 5, and the tests assert these numbers.
     */
    static final String SALES = "region,product,amount\nNorth,Apples,10\nSouth,Pears,20\nNorth,Pears,30\n"
        + "East,Apples,5\nSouth,Apples,7\n";

    /**
     * Only static helpers, so no instance is ever made.
     */
    private ConfigureImportFixture()
    {
    }

    /**
     * The core data-import plug-in is started before the UI one. The document is opened with
     * invokeAndWait, so the frame is built on the event thread and exists before this returns; the
     * AtomicReference carries it out of the lambda.
     */
    static ModelFrame start() throws Exception
    {
        new com.sytalin.dataimport.core.internal.Plugin().start();
        new Plugin().start();
        AtomicReference<ModelFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> frame.set(Application.instance().openNewDocument()));
        return frame.get();
    }

    /**
     * Imports the text as the text item of the import menu does, the pane prepared before its OK.
     */
    static DataImportMatrixViewUI importCsv(ModelFrame frame, Path dir, String text, Consumer<CreateDataSourcePane> prepare)
    {
        try
        {
            // The name sales.csv is fixed, so a later call or a test rewriting the same path
            // replaces the file the source reads.
            Path file = Files.writeString(dir.resolve("sales.csv"), text);
            // Takes the first provider whose id is "text-data-source" and fails the test with
            // NoSuchElementException if none is registered; the cast relies on that provider
            // creating an XText2DDataSource.
            ITwoDimensionalDataSource source = QDataSourceRegistry.getInstance(frame.getDocument())
                .get2DDataSourceProviders().stream().filter(p -> p.getId().equals("text-data-source"))
                .map(DataSourceProvider::createSource).findFirst().orElseThrow();
            ((XText2DDataSource)source).setURL(new SubxURL(file.toFile()));
            CreateDataSourcePane pane = new CreateDataSourcePane(frame, source, "Sales");
            // prepare runs before the OK check, so it can change the pane's choices, such as the
            // target matrix, and have them count.
            prepare.accept(pane);
            // Asserting here makes a pane that refuses OK fail the test before performOKAction is
            // called.
            assertTrue(pane.canPerformOKAction());
            pane.performOKAction();
            // Relies on the import leaving the matrix to be returned last in the model's list of
            // matrices.
            List<QMatrix> matrices = frame.getModel().getMatrices();
            return viewOf(frame, matrices.get(matrices.size() - 1));
        }
        catch (IOException e)
        {
            // The IOException is wrapped so that importCsv can be called from a Runnable lambda,
            // as answeringDialogs requires, without a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    static DataImportMatrixViewUI viewOf(ModelFrame frame, QMatrix matrix)
    {
        // Gets the UI for the model document's modeling view of the matrix and casts its view; a
        // matrix not shown by a DataImportMatrixViewUI fails with ClassCastException.
        return (DataImportMatrixViewUI)frame.findUIForView(frame.getModelDocument().getModelingMatrixViewFor(matrix), true)
            .getView();
    }

    static Component contentsOf(ModelFrame frame, DataImportMatrixViewUI view)
    {
        // The contents of the tab showing the view's document view; the tests cast it to
        // ConfigureMatrixImportPanel while the configuration workspace is shown.
        return ((TabView)frame.findUIForView(view.getDocumentView(), false)).getContents();
    }

    static Object cell(QMatrix matrix, QItem... items)
    {
        // Takes one item per category, in category order; for example cell(plan, South, Budget,
        // amount). A cell with no value comes back null, which the tests assert.
        return ((QInternalMatrix)matrix).getCellValue(List.of(items));
    }

    static QItem item(QMatrix matrix, int category, String name)
    {
        // Exact name match within the category at that index; the first match wins, and a missing
        // name throws NoSuchElementException.
        return matrix.getCategories().get(category).getItems().stream()
            .filter(item -> item.getName().equals(name)).findFirst().orElseThrow();
    }

    static List<String> names(List<QItem> items)
    {
        return items.stream().map(QItem::getName).toList();
    }

    /**
     * Pre-order, depth-first search: a matching component is returned before its descendants are
     * looked at, and a child's subtree is searched before the next sibling; null when nothing
     * matches.
     */
    public static <T> T find(Container container, Class<T> type, Predicate<T> test)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c) && test.test(type.cast(c)))
            {
                return type.cast(c);
            }
            // Any component that is a Container is searched, which covers every Swing JComponent.
            T found = c instanceof Container ? find((Container)c, type, test) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return every component of the type in the container, at any depth
     */
    public static <T> List<T> findAll(Container container, Class<T> type)
    {
        // Same pre-order as find, so a match comes before the matches nested inside it.
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                found.addAll(findAll((Container)c, type));
            }
        }
        return found;
    }

    public static AbstractButton button(Container container, String text)
    {
        // Matches only exact button text; returns null when no button has it.
        return find(container, AbstractButton.class, b -> text.equals(b.getText()));
    }

    public static List<String> columnNames(JTable table)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            names.add(table.getColumnName(i));
        }
        return names;
    }

    static Container row(Container pane, String label)
    {
        // Returns the parent of the label with exactly this text, so a following choose on that
        // row searches only the label's siblings; a missing label throws NullPointerException.
        return find(pane, JLabel.class, l -> label.equals(l.getText())).getParent();
    }

    /**
     * Selects the option of the text in the first combo box offering it; null leaves them as
     * they are.
     */
    static void choose(Container pane, String option)
    {
        if (option == null)
        {
            return;
        }
        // Options are compared through String.valueOf, so an enum constant is matched by its
        // toString, as the mapping test passes Action.DATA_LOCATION.toString().
        JComboBox<?> combo = find(pane, JComboBox.class, c -> {
            for (int i = 0; i < c.getItemCount(); i++)
            {
                if (String.valueOf(c.getItemAt(i)).equals(option))
                {
                    return true;
                }
            }
            return false;
        });
        // Every matching index is selected in turn, so if the text appears twice the later one
        // stays selected.
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (String.valueOf(combo.getItemAt(i)).equals(option))
            {
                combo.setSelectedIndex(i);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // A one-element array, because the event thread lambda cannot assign a local variable.
        boolean[] met = new boolean[1];
        // Up to 200 checks: the first one at once, then one every 25 ms, about 199 × 25 = 4975 ms
        // in all.
        for (int i = 0; i < 200 && !met[0]; i++)
        {
            Thread.sleep(i == 0 ? 0 : 25);
            // The condition is evaluated on the event thread, after the events queued before it
            // have run, so it reads Swing state as the UI sees it.
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
        }
        assertTrue(met[0], "The condition was not met in time");
    }

    /**
     * Runs the work on the event thread and answers each modal dialog it opens, as a user would:
     * an option pane with its first option (recording its message), a dialog pane with its OK
     * button once prepare has set its widgets.
     *
     * @return the messages of the option panes answered
     */
    static List<String> answeringDialogs(Runnable work, Consumer<DialogContentPane> prepare) throws Exception
    {
        // The latch is counted down in finally, so the polling loop ends even when work throws;
        // that exception goes to the event thread's handler, not to the caller.
        CountDownLatch done = new CountDownLatch(1);
        List<String> messages = new ArrayList<>();
        // Each dialog window is answered at most once, even if it is still showing at the next
        // poll.
        Set<Window> answered = new HashSet<>();
        // invokeLater rather than invokeAndWait: the work blocks in the modal dialog's event loop,
        // and the test thread must stay free to answer it.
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
        while (!done.await(25, TimeUnit.MILLISECONDS))
        {
            // Runs while the modal dialog pumps events, so this look happens during the blocked
            // work.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                {
                    if (window instanceof JDialog && window.isShowing() && answered.add(window))
                    {
                        // The first JOptionPane found anywhere in the dialog.
                        JOptionPane option = find((JDialog)window, JOptionPane.class, o -> true);
                        if (option != null)
                        {
                            messages.add(String.valueOf(option.getMessage()));
                            // Setting the value closes a dialog made by JOptionPane. The first
                            // custom option is used, or YES_OPTION when the pane has default
                            // options.
                            option.setValue(option.getOptions() == null ? JOptionPane.YES_OPTION : option.getOptions()[0]);
                        }
                        else
                        {
                            // Answered after this look, so that a dialog the answer opens is seen and
                            // answered in turn; a prepare that closed the dialog leaves no OK to press.
                            DialogContentPane pane = (DialogContentPane)((JDialog)window).getContentPane();
                            SwingUtilities.invokeLater(() -> {
                                prepare.accept(pane);
                                // The OK button is recognised by the look and feel's OK text, so
                                // the match follows the running locale.
                                JButton ok = find(pane, JButton.class,
                                    b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText()));
                                if (ok != null && pane.isShowing())
                                {
                                    ok.doClick();
                                }
                            });
                        }
                    }
                }
            });
        }
        // Messages come in the order the option panes were answered.
        return messages;
    }

    private static List<IAggregationField> children(DataSourceTree tree)
    {
        List<IAggregationField> fields = new ArrayList<>();
        // The fields are the children of the root's first child that are IAggregationFields; any
        // other child there is skipped.
        Object table = tree.getModel().getChild(tree.getModel().getRoot(), 0);
        for (int i = 0; i < tree.getModel().getChildCount(table); i++)
        {
            if (tree.getModel().getChild(table, i) instanceof IAggregationField)
            {
                fields.add((IAggregationField)tree.getModel().getChild(table, i));
            }
        }
        return fields;
    }

    static List<String> fields(DataSourceTree tree) throws Exception
    {
        // Waits until at least one field is listed, so a tree still being filled is not read as
        // empty; a filter that leaves no field makes this time out and fail.
        waitFor(() -> !children(tree).isEmpty());
        return children(tree).stream().map(IAggregationField::getName).toList();
    }

    static TreePath pathOf(DataSourceTree tree, String field)
    {
        Object root = tree.getModel().getRoot();
        // A three-level path, root, then the root's first child, then the named field; an unknown
        // name throws NoSuchElementException.
        return new TreePath(new Object[] {root, tree.getModel().getChild(root, 0),
            children(tree).stream().filter(f -> f.getName().equals(field)).findFirst().orElseThrow()});
    }

    /**
     * Dispatches a press, then a release, with click count 1 and no MOUSE_CLICKED event. Only the
     * press of BUTTON3 is flagged as a popup trigger.
     */
    static void click(JComponent component, int x, int y, int button)
    {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        {
            component.dispatchEvent(new MouseEvent(component, id, 0, 0, x, y, 1,
                button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button));
        }
    }

    static void click(DataSourceTree tree, String field)
    {
        TreePath path = pathOf(tree, field);
        // The path is selected before the click. getPathBounds gives its row rectangle, and the
        // click lands 5 pixels inside its top-left corner.
        tree.setSelectionPath(path);
        Rectangle bounds = tree.getPathBounds(path);
        click(tree, bounds.x + 5, bounds.y + 5, MouseEvent.BUTTON1);
    }

    static Transferable drag(DataSourceTree tree, String field)
    {
        // Selects and clicks the field first, then passes shouldInitiateDrag a press at the same
        // point; its result is not checked.
        click(tree, field);
        Rectangle bounds = tree.getPathBounds(pathOf(tree, field));
        tree.shouldInitiateDrag(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 5, bounds.y + 5, 1, false,
            MouseEvent.BUTTON1));
        Clipboard clipboard = new Clipboard("drag");
        // Exports by COPY to a private clipboard, so the returned Transferable is what a drop from
        // the tree would receive, and the system clipboard is left alone.
        tree.getTransferHandler().exportToClipboard(tree, clipboard, TransferHandler.COPY);
        return clipboard.getContents(null);
    }
}
