/*
 * Tests the text import pane driven the way a user drives it. The test types a file name into the
 * file field, finds check boxes and combo boxes by their tooltip, dispatches mouse events to the
 * fixed-width view, and clicks OK. Each test writes its files into a JUnit temporary directory and
 * runs in a fresh document on the event thread through onDocument. After OK, importedSource and
 * rows read back the matrix's aggregated source and its records, so assertions cover what was
 * imported and not only the preview. Delimited and fixed-width files are covered, as are the
 * choice of target matrix and missing or empty files.
 */
package com.sytalin.dataimport.ui.internal.source.text;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.button;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.columnNames;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.iapi.fixed.XFixedWidthField;
import com.subx.general.data.core.iapi.fixed.XFixedWidthFileDataSource;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.FileNameField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.api.QDataSourceRegistry;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.api.AdvancedConfigurationPanel;
import com.sytalin.dataimport.ui.internal.StartedPlugins;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.dataimport.ui.internal.source.MatrixEntry;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.ui.internal.Application;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A delimited and a fixed-width text file imported through the text item of the import
 * menu, and the checks on the way.
 */
@ExtendWith(StartedPlugins.class)
class TextImportTest
{
    /**
     * JUnit injects a new temporary directory for each test, because the field is an instance
     * field.
     */
    @TempDir
    Path dir;

    /**
     * The preview's row 0 is the type row, so the amount column shows the detected type, Integer,
     * before any data.
     */
    @Test
    void delimitedFileIsPreviewedAndImportedIntoANewMatrix() throws Exception
    {
        // A title line above the table: the file check finds the semicolon and skips the title.
        Path file = write("sales.csv", "Sales report\nregion;product;amount\nNorth;Apples;10\nSouth;Pears;20\nNorth;Pears;5\n");
        onDocument(frame -> {
            ((QInternalModel)frame.getModel()).createEmptyMatrix("Plan");
            frame.openViews();
            CreateDataSourcePane pane = createPane(frame);
            chooseFile(pane, file);
            JTable preview = previewTable(pane);
            assertEquals(List.of("region", "product", "amount"), columnNames(preview));
            assertEquals(DataType.Integer, preview.getValueAt(0, 2));

            // The first row as data, then as headers again; the type row of the preview sets a type.
            widget(pane, CheckBox.class, Messages.getString("Text2DDataSourcePanel.FirstRowAsHeaderTip")).doClick();
            pane.update();
            assertEquals(List.of("Column 1", "Column 2", "Column 3"), columnNames(preview));
            widget(pane, CheckBox.class, Messages.getString("Text2DDataSourcePanel.FirstRowAsHeaderTip")).doClick();
            pane.update();
            // Setting Double in the type row changes how amounts are read, which is why the
            // imported rows below hold 10.0, 20.0 and 5.0.
            preview.setValueAt(DataType.Double, 0, 2);
            assertEquals(List.of("region", "product", "amount"), columnNames(preview));
            assertEquals(DataType.Double, preview.getValueAt(0, 2));
            // Row 0 holds types and row 1 holds North, so the second data row, South, is row 2.
            assertEquals("South", preview.getValueAt(2, 0));

            okButton(pane).doClick();
            // Plan was created first at index 0, so the import is at index 1.
            QMatrix matrix = frame.getModel().getMatrices().get(1);
            XTwoDimensionalDataAggregatedDataSource source = importedSource(matrix);
            // The model's source manager holds exactly the one new source.
            assertEquals(List.of(source), XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).getDataSources());
            assertEquals(new SubxURL(file.toFile()), ((XText2DDataSource)source.getDataSource()).getURL());
            // The title line and the header line are absent from the records, and every amount is
            // a Double because of the type set above.
            assertEquals(List.of(List.of("North", "Apples", 10.0), List.of("South", "Pears", 20.0), List.of("North", "Pears", 5.0)),
                rows(source));
            // The new matrix's tab is in front, on its import configuration.
            DataImportMatrixViewUI view = (DataImportMatrixViewUI)frame.getSelectedTab().getView();
            assertEquals(matrix, view.getDocumentView().getMatrix());
            assertTrue(view.isShowingDataImportConfiguration());
        });
    }

    /**
     * The pane offers a new matrix and Plan, which is empty and has no source. Sales already has a
     * source and is not offered.
     */
    @Test
    void onlyAnEmptyMatrixWithoutSourceIsOfferedToTakeTheImport() throws Exception
    {
        Path file = write("sales.csv", "region,amount\nNorth,10\n");
        onDocument(frame -> {
            QInternalModel model = (QInternalModel)frame.getModel();
            QMatrix plan = model.createEmptyMatrix("Plan");
            DataImportFactory.createDataImportMatrix(model,
                XTwoDimensionalDataAggregatedDataSource.cFactory.create(XDelimitedText2DDataSource.cFactory.create()), "Sales");
            CreateDataSourcePane pane = createPane(frame);
            chooseFile(pane, file);
            // The target chooser is recognized as the combo box whose first item is a MatrixEntry.
            ComboBox<?> into = findAll(pane, ComboBox.class).stream()
                .filter(box -> box.getItemCount() > 0 && box.getItemAt(0) instanceof MatrixEntry).findFirst().orElseThrow();
            // The null entry comes first, ahead of the Plan entry.
            assertEquals(List.of(new MatrixEntry(null), new MatrixEntry(plan)),
                List.of(into.getItemAt(0), into.getItemAt(1)));
            assertEquals(2, into.getItemCount());
            into.setSelectedItem(new MatrixEntry(plan));
            okButton(pane).doClick();
            // Importing into Plan adds no matrix, so the count stays at Plan plus Sales.
            assertEquals(2, model.getMatrices().size());
            // The amount stays an Integer here because no type was changed in the preview, and the
            // comma was picked as the delimiter.
            assertEquals(List.of(List.of("North", 10)), rows(importedSource(plan)));
        });
    }

    @Test
    void fixedWidthBoundariesAreSetWithTheMouseAndCutTheImport() throws Exception
    {
        // Each line is 22 characters long: "region" plus two spaces ends at 8, and "product" plus
        // one space ends at 16. These are the boundaries the file check finds below.
        Path file = write("sales.txt", "region  product amount\nNorth   Apples  10\nSouth   Pears   20\n");
        onDocument(frame -> {
            CreateDataSourcePane pane = createPane(frame);
            JFrame window = new JFrame();
            window.setContentPane(pane);
            chooseFile(pane, file);
            XFixedWidthFileDataSource source = (XFixedWidthFileDataSource)textPanel(pane).getDataSource();
            assertEquals(List.of(0, 8, 16), starts(source));

            // Opening "Advanced" shows the text with its boundaries.
            AdvancedConfigurationPanel advanced = findAll(pane, AdvancedConfigurationPanel.class).get(0);
            JComponent view = findAll(advanced, JComponent.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("DataView")).findFirst().orElseThrow();
            // One character cell is the width of 'm' plus 3 pixels, and every x position below is
            // given in these cells.
            int cell = view.getFontMetrics(view.getFont()).charWidth('m') + 3;
            // The text's size is known before the view is shown.
            assertEquals(22 * cell + 2, view.getPreferredSize().width - view.getInsets().left - view.getInsets().right);
            // Clicking the first label of the advanced panel opens it, and pack then lays the view
            // out so that mouse positions map to characters.
            click(findAll(advanced, JLabel.class).get(0), 5, 0);
            window.pack();

            // Shift-click splits "region" after three characters; the boundary is dragged to 6 and
            // removed with a ctrl-click.
            click(view, 3 * cell + cell / 2, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(List.of(0, 3, 8, 16), starts(source));
            pane.update();
            assertEquals(List.of("reg", "ion", "product", "amount"), columnNames(previewTable(pane)));
            // A press just inside the boundary at 3, a drag, and a release at 6 cells move that
            // boundary from 3 to 6.
            mouse(view, MouseEvent.MOUSE_PRESSED, 3 * cell + 1, 0);
            mouse(view, MouseEvent.MOUSE_DRAGGED, 6 * cell + 1, 0);
            mouse(view, MouseEvent.MOUSE_RELEASED, 6 * cell + 1, 0);
            assertEquals(List.of(0, 6, 8, 16), starts(source));
            // Released out of range, the boundary goes back to where the source has it.
            mouse(view, MouseEvent.MOUSE_PRESSED, 6 * cell + 1, 0);
            mouse(view, MouseEvent.MOUSE_DRAGGED, 7 * cell + 1, 0);
            mouse(view, MouseEvent.MOUSE_RELEASED, 30 * cell, 0);
            assertEquals(List.of(0, 6, 8, 16), findAll(pane, AdvancedFixedWidthConfigPanel.class).get(0).fields.stream()
                .map(XFixedWidthField::getStart).toList());
            // A ctrl-click on the boundary at 6 removes it.
            click(view, 6 * cell, InputEvent.CTRL_DOWN_MASK);
            assertEquals(List.of(0, 8, 16), starts(source));
            // The last boundary cannot be removed.
            click(view, 22 * cell, InputEvent.CTRL_DOWN_MASK);
            assertEquals(List.of(0, 8, 16), starts(source));

            // The shift-click at 12 splits "Apples" into "Appl" and "es" and "Pears" into "Pear"
            // and "s". The trailing spaces inside each field are trimmed away in the rows read
            // back.
            click(view, 12 * cell + 1, InputEvent.SHIFT_DOWN_MASK);
            pane.update();
            okButton(pane).doClick();
            window.dispose();
            // The document had no matrix before, so the import is at index 0.
            XTwoDimensionalDataAggregatedDataSource imported = importedSource(frame.getModel().getMatrices().get(0));
            assertEquals(List.of(List.of("North", "Appl", "es", 10), List.of("South", "Pear", "s", 20)), rows(imported));
        });
    }

    @Test
    void aMissingOrEmptyFileCreatesNoMatrix() throws Exception
    {
        Path empty = write("empty.csv", "");
        onDocument(frame -> {
            CreateDataSourcePane pane = createPane(frame);
            // A file that does not exist leaves the source without a URL, and the OK click that
            // follows creates nothing.
            chooseFile(pane, dir.resolve("missing.csv"));
            assertNull(textPanel(pane).getDataSource().getURL());
            okButton(pane).doClick();
            // An empty file is accepted as the source's URL but yields no columns. OK is disabled
            // from then on, and the model still has no matrix.
            chooseFile(pane, empty);
            assertEquals(new SubxURL(empty.toFile()), textPanel(pane).getDataSource().getURL());
            assertEquals(List.of(), columnNames(previewTable(pane)));
            okButton(pane).doClick();
            assertFalse(okButton(pane).isEnabled());
            assertEquals(List.of(), frame.getModel().getMatrices());
        });
    }

    @Test
    void typeSwitchKeepsFileAndSkipCountButResetsDelimitersAndOtherTakesTheLastCharacterTyped() throws Exception
    {
        // The title line is there so that the file check would choose a skip count of its own. The
        // count of 2 chosen first must win over it.
        Path file = write("sales.csv", "Sales report\nregion;product\nNorth;Apples\n");
        onDocument(frame -> {
            CreateDataSourcePane pane = createPane(frame);
            // A skip count the user chose wins over the one the file check finds.
            widget(pane, ComboBox.class, Messages.getString("Text2DDataSourcePanel.SkipRowsTip")).setSelectedItem(2);
            chooseFile(pane, file);
            XText2DDataSource first = textPanel(pane).getDataSource();
            assertEquals(List.of(2, ";"), List.of(first.getSkipRows(), ((XDelimitedText2DDataSource)first).getDelimiters()));
            ComboBox<?> type = widget(pane, ComboBox.class, Messages.getString("Text2DDataSourcePanel.DataTypeComboTip"));
            // Switching to fixed width and back to CSV builds a new delimited source that keeps
            // the URL and skip count but resets the delimiters to a comma.
            type.setSelectedItem(Text2DDataSourcePanel.TextType.FIXED_WIDTH);
            type.setSelectedItem(Text2DDataSourcePanel.TextType.CSV);
            XDelimitedText2DDataSource source = (XDelimitedText2DDataSource)textPanel(pane).getDataSource();
            assertEquals(List.of(first.getURL(), 2, ","), List.of(source.getURL(), source.getSkipRows(), source.getDelimiters()));

            AdvancedDelimiterConfigPanel panel = findAll(pane, AdvancedDelimiterConfigPanel.class).get(0);
            CheckBox other = widget(panel, CheckBox.class, Messages.getString("AdvancedDelimiterConfigPanel.OtherDelimiterType"));
            other.doClick();
            pane.update();
            // With "ab" typed as the other delimiter, only its last character, b, is added next to
            // the comma.
            panel.otherDelimiterField.setText("ab");
            assertEquals(",b", source.getDelimiters());
            // A fixed delimiter typed as "other" is that delimiter; unticking drops a custom one.
            panel.otherDelimiterField.setText(";");
            panel.otherDelimiterField.setText("|");
            assertEquals(",;|", source.getDelimiters());
            other.doClick();
            assertEquals(",;", source.getDelimiters());
        });
    }

    // ---------------------------------------------------------------------------------------------

    private interface FrameTest
    {
        /**
         * Unlike Consumer, run may throw checked exceptions, which onDocument carries out of the
         * event thread.
         */
        void run(ModelFrame frame) throws Exception;
    }

    private static void onDocument(FrameTest test) throws Exception
    {
        // A lambda cannot assign a local, so the one-element array holds an Exception caught on
        // the event thread. It is rethrown on the calling thread after the frame is disposed.
        // Errors such as failed assertions are not caught and come out of invokeAndWait wrapped in
        // InvocationTargetException.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            ModelFrame frame = Application.instance().openNewDocument();
            try
            {
                test.run(frame);
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            finally
            {
                frame.getFrame().dispose();
            }
        });
        if (failure[0] != null)
        {
            throw failure[0];
        }
    }

    private Path write(String name, String text) throws Exception
    {
        // Writes the text into the test's temporary directory and returns the path of the written
        // file.
        return Files.writeString(dir.resolve(name), text);
    }

    /** The pane as the import menu's text item builds it. */
    private static CreateDataSourcePane createPane(ModelFrame frame)
    {
        for (DataSourceProvider<?> provider : QDataSourceRegistry.getInstance(frame.getDocument()).get2DDataSourceProviders())
        {
            if (provider.getId().equals("text-data-source"))
            {
                return new CreateDataSourcePane(frame, ((TwoDimensionalDataSourceProvider)provider).createSource(),
                    provider.getLabel());
            }
        }
        throw new AssertionError("no text source type");
    }

    /** Types the file's name into the file field and presses Enter. */
    private static void chooseFile(CreateDataSourcePane pane, Path file)
    {
        // The first text field inside the file-name widget gets the path, and postActionEvent
        // fires its action listeners as pressing Enter does.
        JTextField field = findAll(findAll(pane, FileNameField.class).get(0), JTextField.class).get(0);
        field.setText(file.toString());
        field.postActionEvent();
        pane.update();
    }

    private static Text2DDataSourcePanel textPanel(CreateDataSourcePane pane)
    {
        return findAll(pane, Text2DDataSourcePanel.class).get(0);
    }

    private static JTable previewTable(Container pane)
    {
        // The preview is told apart from any other table in the pane by its component name.
        return findAll(pane, JTable.class).stream().filter(t -> "PreviewTable".equals(t.getName())).findFirst().orElseThrow();
    }

    private static AbstractButton okButton(Container pane)
    {
        return button(pane, "OK");
    }

    @SuppressWarnings("unchecked")
    private static <T extends JComponent> T widget(Container pane, Class<T> type, String toolTip)
    {
        // The component whose tooltip equals the given text is returned, and
        // NoSuchElementException is thrown if none matches.
        return findAll(pane, type).stream().filter(c -> toolTip.equals(c.getToolTipText())).findFirst().orElseThrow();
    }

    private static XTwoDimensionalDataAggregatedDataSource importedSource(QMatrix matrix)
    {
        return (XTwoDimensionalDataAggregatedDataSource)QAggregationMatrix.getAggregationMatrix(matrix).getDataSource();
    }

    private static List<List<Object>> rows(XTwoDimensionalDataAggregatedDataSource source) throws Exception
    {
        // The data is rewound before reading. Each record becomes a list of its column values by
        // index, so rows have as many entries as the data has columns.
        ITwoDimensionalData data = source.getDataSource().getData(null);
        List<List<Object>> rows = new ArrayList<>();
        data.rewind();
        while (data.nextRecord())
        {
            Object[] row = new Object[data.getColumnCount()];
            Arrays.setAll(row, data::getColumn);
            rows.add(Arrays.asList(row));
        }
        return rows;
    }

    private static List<Integer> starts(XFixedWidthFileDataSource source)
    {
        return source.getFields().stream().map(XFixedWidthField::getStart).toList();
    }

    private static void click(Component target, int x, int modifiers)
    {
        // Press, release and click are sent in the order a real click produces them, for listeners
        // that watch any one of them.
        mouse(target, MouseEvent.MOUSE_PRESSED, x, modifiers);
        mouse(target, MouseEvent.MOUSE_RELEASED, x, modifiers);
        mouse(target, MouseEvent.MOUSE_CLICKED, x, modifiers);
    }

    private static void mouse(Component target, int id, int x, int modifiers)
    {
        // The event is sent straight to the component at y = 5 with button 1 and a click count of
        // 1, with the modifiers as given.
        target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, 5, 1, false,
            MouseEvent.BUTTON1));
    }
}
