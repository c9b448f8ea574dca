/*
 * Shows a Swing preview of a two-dimensional data source in a table whose first row holds a data
 * type combo for each column and whose other rows show up to 50 formatted records. Data comes from
 * the source through the model's updateData, which fetches asynchronously and passes the result to
 * setData; setData copies the records and rebuilds the columns. Column types and name overrides
 * are read from and written to the DataSourceAgent, and each type change calls update so the
 * preview is fetched again and reformatted. Renaming is done by a text field laid over the header;
 * headerEditor is non-null only while that field is open.
 */
package com.sytalin.dataimport.ui.internal.source;

import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.plaf.SubxTableHeaderUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

/**
* Shows a preview of data from a source, and allows the user to set the
* data type of each column.
*/
public class DataSourcePreviewPanel extends UpdatablePanel {
  /**
   * Used by getFormattedValue only when a value's class matches its column type. doubleFormat
   * shows up to ten fraction digits without grouping, so 3.14159 becomes "3.14159", and
   * integerFormat formats intValue, so 2.7 becomes "2".
   */
  protected DateFormat dateFormat = DateFormat.getDateInstance (DateFormat.MEDIUM, LocaleResolver.unassessedFormatDefault());
  protected DateFormat dateTimeFormat = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.MEDIUM,
    LocaleResolver.unassessedFormatDefault());
  protected NumberFormat integerFormat = new DecimalFormat ("#");
  protected NumberFormat doubleFormat = new DecimalFormat ("#.##########", DecimalFormatSymbols.getInstance (
    LocaleResolver.unassessedSystemDefault()));
  /**
   * data is the set last passed to setData; stopEditing also reads its column count when checking
   * for duplicate names.
   */
  ITwoDimensionalDataSource dataSource;
  ITwoDimensionalData data;
  DataSourceAgent agent;
  private final JTable table;
  private final PreviewTableModel model;
  /**
   * Checked by editName and the header key listener so a second editor is never opened while one
   * is showing.
   */
  JTextField headerEditor;


  public DataSourcePreviewPanel (ITwoDimensionalDataSource dataSource, DataSourceAgent dsAgent)
  {
    this.dataSource = dataSource;
    agent = dsAgent;
    setLayout (new MigLayout ("insets 0"));
    JLabel label = new JLabel (Messages.getString ("DataSourcePreviewPanel.PreviewLabel")); //$NON-NLS-1$
    label.setFont (label.getFont().deriveFont (Font.BOLD, 12f));
    add (label, "wrap");
    // Only row 0, the type selector row, can be edited; the preview rows are read-only.
    table = new JTable()
      {
        @Override
        public boolean isCellEditable (int row, int column)
        {
          return row == 0;
        }
      };
    table.setName ("PreviewTable"); //$NON-NLS-1$
    table.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
    table.setRowSelectionAllowed (false);
    // Selection is by column, because setType and the context menu act on all the selected
    // columns.
    table.setColumnSelectionAllowed (true);
    model = new PreviewTableModel();
    table.setModel (model);
    table.getColumnModel().getSelectionModel().addListSelectionListener (e -> repaint());
    JTableHeader tableHeader = table.getTableHeader();
    SubxTableHeaderUI.TableColumnSelector selector = new SubxTableHeaderUI.TableColumnSelector (table);
    tableHeader.addMouseListener (selector);
    tableHeader.addMouseMotionListener (selector);
    table.getSelectionModel().addListSelectionListener (e -> repaint());
    // Registered for Object.class, which covers every column since the model does not override
    // getColumnClass.
    table.setDefaultRenderer (Object.class, new TableRenderer());
    table.setDefaultEditor (Object.class, new DataTypeEditor());
    table.setRowHeight (20);
    // Row 0 is taller to fit the combo; setData sets this again after each structure change, which
    // resets row heights.
    table.setRowHeight (0, 24);
    tableHeader.setReorderingAllowed (false);
    SubxTableHeaderUI.ColumnSelectionHeaderRenderer headerRenderer = new SubxTableHeaderUI.ColumnSelectionHeaderRenderer() {
      @Override
      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
        // A new border is set on each call, replacing the one the superclass renderer set.
        setBorder (new CompoundBorder (new SubxTableHeaderUI.BottomRightBorder(), new EmptyBorder (2, 2, 1, 1)));
        return c;
      }
    };
    tableHeader.setDefaultRenderer (headerRenderer);
    tableHeader.addMouseListener (new MouseAdapter()
      {
        @Override
        public void mouseClicked (MouseEvent e)
        {
          // Maps the click's x position to a column; a double click opens the rename field only if
          // the agent allows renaming that column.
          int index = table.getTableHeader().getColumnModel().getColumnIndexAtX (e.getX());
          if (index >= 0 && index < table.getColumnCount())
            if (e.getClickCount() == 2)
              {
              if (agent != null && agent.canSetColumnNameOverride (index))
                editName (index, null);
              e.consume();
              }
        }

        @Override
        public void mousePressed (MouseEvent e)
        {
          // Header focus is needed so the key listener below receives typed characters.
          tableHeader.requestFocus();
          // The popup trigger is checked on both press and release because platforms differ in
          // which event carries it.
          showPopupMenuIfPopupEvent (e);
        }

        @Override
        public void mouseReleased (MouseEvent e)
        {
          showPopupMenuIfPopupEvent (e);
        }

        private void showPopupMenuIfPopupEvent (MouseEvent e)
        {
          if (e.isPopupTrigger() && table.getSelectedColumnCount() > 0)
            {
            Point point = e.getPoint();
            JPopupMenu menu = createContextMenu();
            if (menu != null)
              menu.show (table.getTableHeader(), point.x, point.y + 10);
            }
        }

      });
    // Without focusability the header never gets key events, so type-to-rename would not work.
    tableHeader.setFocusable (true);
    tableHeader.addKeyListener (new KeyAdapter()
      {
        public void keyTyped (KeyEvent e)
        {
          // Typing a letter or digit on a selected column opens the rename field with that
          // character as its starting text, replacing the current name.
          if (Character.isLetterOrDigit (e.getKeyChar()))
            {
            int index = table.getSelectedColumn();
            if (index >= 0 && index < table.getColumnCount() && agent != null && agent.canSetColumnNameOverride (index) && headerEditor == null)
              editName (index, Character.toString (e.getKeyChar()));
            }
        }

      });
    // Starts the first load; rows appear when the asynchronous fetch completes.
    model.updateData();
    JScrollPane scrollPane = new JScrollPane (table)
      {
        @Override
        public void paint (Graphics g)
        {
          super.paint (g);
          // With no columns, for example when disabled or without data, a prompt is drawn over the
          // empty view.
          if (table.getColumnCount() == 0)
            {
            String message = Messages.getString ("DataSourcePreviewPanel.NoDataMsg"); //$NON-NLS-1$
            UIUtilities.renderPrompt (g, this, message);
            }
        }

      };
    // Width is at least 200 with 300 preferred; height is at least 64 with 120 preferred.
    add (scrollPane, "w 200:300:, h 64:120:,push, grow, wrap"); //$NON-NLS-1$
  }


  /**
  * create the pop-up menu to show on right click on the table header
  */
  protected JPopupMenu createContextMenu()
  {
    JPopupMenu menu = new JPopupMenu();
    // Adds one item per DataType value; choosing one calls setType for every selected column.
    for (DataType type : DataType.values())
      menu.add (new SimpleAction (type.toString(), () -> setType (type)));
    return menu;
  }


  /**
  * Change the data source
  */
  public void setDataSource (ITwoDimensionalDataSource newDataSource)
  {
    // Skips the reload when the new source equals the current one.
    if (!Objects.equals (dataSource, newDataSource))
      {
      dataSource = newDataSource;
      update();
      }
  }


  /**
  * Returns the table.
  */
  public JTable getTable()
  {
    return table;
  }


  @Override
  public void setEnabled (boolean enabled)
  {
    super.setEnabled (enabled);
    // Disabling empties the table, and enabling fetches the data again.
    if (enabled)
      update();
    else
      model.setData (null);
  }


  @Override
  public void update()
  {
    super.update();
    // A disabled panel does not fetch, so it stays empty until enabled.
    if (isEnabled())
      model.updateData();
  }


  protected void setType (DataType type)
  {
    // Expects a non-null agent; the update afterwards fetches again so cells are reformatted for
    // the new types.
    int[] selectedColumns = table.getSelectedColumns();
    for (int col : selectedColumns)
      agent.setType (col, type);
    update();
  }


  /**
   * Starting text is the replacement if given, else the agent's override, else the displayed model
   * name; typing "a" gives "a".
   */
  protected void editName (int index, String replacement)
  {
    if (headerEditor == null)
      {
      JTableHeader tableHeader = table.getTableHeader();
      Rectangle bounds = tableHeader.getHeaderRect (index);
      String text = replacement;
      if (text == null)
        text = agent.getColumnNameOverride (index);
      if (text == null)
        text = table.getModel().getColumnName (index);
      // The field is added as a child of the header and given the column's header rectangle, so it
      // covers that column's title.
      headerEditor = new JTextField (text);
      headerEditor.setOpaque (true);
      // Enter and loss of focus commit the name, while Escape cancels it.
      headerEditor.addActionListener (e -> stopEditing (index, true));
      headerEditor.addFocusListener (new FocusAdapter()
        {
          @Override
          public void focusLost (FocusEvent e)
          {
            stopEditing (index, true);
          }
        });
      headerEditor.addKeyListener (new KeyAdapter()
        {
          @Override
          public void keyPressed (KeyEvent e)
          {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
              stopEditing (index, false);
          }
        });
      tableHeader.add (headerEditor);
      headerEditor.setBounds (bounds);
      headerEditor.requestFocus();
      tableHeader.repaint();
      }
  }


  private void stopEditing (int index, boolean commit)
  {
    if (headerEditor != null)
      {
      // headerEditor is cleared first, so a focus-lost event raised while the field is removed or
      // a dialog is shown finds it null and does nothing.
      JTextField editor = headerEditor;
      headerEditor = null;
      if (commit)
        {
        String newValue = editor.getText();
        // normalize so that no entry is the same as no name override
        if (newValue != null && newValue.length() == 0)
          newValue = null;
        // check for a duplicate name
        boolean unique = true;
        // Compares case-insensitively with every other column's displayed name, so "Price" clashes
        // with "price" in another column, while changing only the case of the column's own name is
        // allowed.
        if (newValue != null)
          for (int i = 0; i < data.getColumnCount() && unique; i++)
            unique = i == index || !newValue.equalsIgnoreCase (table.getModel().getColumnName (i));
        // On a clash a warning is shown and the existing override is kept.
        if (!unique)
          {
          SOptionPane.showMessageDialog (this, MessageFormat.format (Messages.getString ("DataSourcePreviewPanel.DuplicateNameMessage"), //$NON-NLS-1$
            newValue), Messages.getString ("DataSourcePreviewPanel.DuplicateNameTitle"), //$NON-NLS-1$
            SOptionPane.WARNING_MESSAGE);
          }
        else
          agent.setColumnNameOverride (index, newValue);
        }
      // After removing the field, the header value is read again from the model because
      // TableColumn keeps its own copy of the title.
      table.getTableHeader().remove (editor);
      table.getTableHeader().repaint();
      table.getColumnModel().getColumn (index).setHeaderValue (table.getModel().getColumnName (index));
      }
  }


  /**
  * Implemented by instances that supply the preview with the data type of
  * columns, and a means of changing that type.
  */
  public interface DataSourceAgent {

    /**
     * Called from the type menu and from row 0 edits; getType is read for row 0 and for each
     * cell's formatting.
     */
    public void setType (int column, DataType type);


    public DataType getType (int column);


    /**
     * A null result means the source's own column name is shown.
     */
    public String getColumnNameOverride (int column);


    public boolean canSetColumnNameOverride (int column);


    public void setColumnNameOverride (int column, String name);

  }


  /**
  * The table model.
  */
  private class PreviewTableModel extends AbstractTableModel {
    /**
     * Holds copies of at most 50 records, so the table does not depend on the data's cursor
     * position.
     */
    private List<List<Object>> rows;
    private int columnCount;
    private int rowCount;


    PreviewTableModel()
    {
    }


    /**
    * Gets new data from the source asynchronously.
    */
    public void updateData()
    {
      // Fetches only when the source can supply data; the result goes to setData, and a failure
      // empties the table and shows the root cause's message.
      if (dataSource != null && dataSource.canGetData())
        AsyncUtilities.run (DataSourcePreviewPanel.this,
          Messages.getString ("DataSourcePreviewPanel.GetDataProgress"), //$NON-NLS-1$
          IAsyncTask.create (() -> dataSource.getPreviewData(), d -> setData (d))
            .handle (e ->
            {
                setData (null);
                Throwable t = ExceptionUtilities.getRootCause (e);
                SOptionPane.showMessageDialog (DataSourcePreviewPanel.this, MessageFormat.format (Messages.getString ("DataSourcePreviewPanel.ErrorMsgPrefix"), //$NON-NLS-1$
                  t.getMessage()), Messages.getString ("DataSourcePreviewPanel.ErrorTitle"), SOptionPane.ERROR_MESSAGE); //$NON-NLS-1$

            }));
      else if (data != null)
        setData (null);
    }


    /**
    * Use to set new data from the source and update the table display.
    */
    protected void setData (ITwoDimensionalData newData)
    {
      // An identical object returns at once, so getting the same instance again does not reread
      // its rows.
      if (data == newData)
        return;
      if (newData == null)
        {
        columnCount = 0;
        rowCount = 0;
        rows = new ArrayList<List<Object>>();
        }
      else
        {
        columnCount = newData.getColumnCount();
        rows = new ArrayList<List<Object>>();
        // Rewinds the data, then copies up to limit records column by column; rowCount is the
        // number actually read.
        newData.rewind();
        int count = 0, limit = 50;
        while (count < limit && newData.nextRecord())
          {
          List<Object> row = new ArrayList<Object>(columnCount);
          for (int ct = 0; ct < columnCount; ct++)
            row.add (newData.getColumn (ct));
          rows.add (row);
          count++;
          }
        rowCount = count;
        }
      data = newData;
      // A structure change rebuilds the columns, which also refreshes the header names. It resets
      // the row heights too, so the selector row is given its own again.
      fireTableStructureChanged();
      table.setRowHeight (0, 24);
    }


    public int getColumnCount()
    {
      return columnCount;
    }


    public int getRowCount()
    {
      // One extra row for the type selectors; 50 records give 51 table rows.
      return rowCount + 1;
    }


    @Override
    public Object getValueAt (int row, int column)
    {
      // Row 0 returns the DataType itself for the combo renderer and editor, and data rows are
      // shifted down by one.
      if (row == 0)
        return agent.getType (column);
      if (data == null)
        return null;
      return getFormattedValue (rows.get (row - 1).get (column), column);
    }


    /**
    * Format the value according to the data type of its column.
    */
    private String getFormattedValue (Object object, int column)
    {
      DataType type = agent.getType (column);
      // Formatting applies only when both match: a Double 2.5 in an Integer column shows "2", but
      // an Integer in a String column uses toString, and null shows as "".
      if (object instanceof Number)
        {
        if (type == DataType.Double)
          return doubleFormat.format (((Number) object).doubleValue());
        else if (type == DataType.Integer)
          return integerFormat.format (((Number) object).intValue());
        }
      else if (object instanceof java.util.Date)
        {
        if (type == DataType.Date)
          return dateFormat.format ((java.util.Date) object);
        else if (type == DataType.DateTime)
          return dateTimeFormat.format ((java.util.Date) object);
        }
      return object != null ? object.toString() : ""; //$NON-NLS-1$
    }


    @Override
    public void setValueAt (Object aValue, int rowIndex, int columnIndex)
    {
      // Choosing a type in row 0 stores it with the agent and reloads the data so the cells are
      // reformatted.
      if (rowIndex == 0)
        {
        agent.setType (columnIndex, (DataType) aValue);
        update();
        }
    }


    @Override
    public String getColumnName (int column)
    {
      // With no data, no names are given, which leaves the headers blank.
      if (data == null)
        return null;
      String name = null;
      if (agent != null)
        name = agent.getColumnNameOverride (column);
      if (name == null)
        name = data.getColumnName (column);
      return name;
    }

  }


  /**
   * The renderer and the editor both build their combo here, so the shown and edited selectors
   * look the same.
   */
  private JComboBox<DataType> createDataTypeCombo()
  {
    JComboBox<DataType> box = new JComboBox<DataType> (DataType.values());
    DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
    dlcr.setHorizontalAlignment (SwingConstants.CENTER);
    box.setRenderer (dlcr);
    Font font = box.getFont().deriveFont (Font.ITALIC);
    dlcr.setFont (font);
    box.setFont (font);
    box.setBackground (Color.WHITE);
    return box;
  }


  /**
  * Editor for the data type selector in the first table row.
  */
  private class DataTypeEditor extends AbstractCellEditor implements TableCellEditor {
    private JComboBox<DataType> box = createDataTypeCombo();


    private DataTypeEditor()
    {
      // Selecting an item fires this action, which ends editing at once so JTable passes
      // getCellEditorValue to setValueAt.
      box.setAction (new AbstractAction()
      {
        @Override
        public void actionPerformed (ActionEvent e)
        {
          fireEditingStopped();
        }

      });
    }


    @Override
    public Object getCellEditorValue()
    {
      return box.getSelectedItem();
    }


    @Override
    public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column)
    {
      // Preselects the column's current type taken from the cell value.
      box.setSelectedItem (value);
      return box;
    }

  }


  /**
  * Renderer for the table cells; the first row shows the data type selector.
  */
  private class TableRenderer extends DefaultTableCellRenderer {
    /**
     * One combo is reused to draw every row 0 cell.
     */
    JComboBox<DataType> box = createDataTypeCombo();


    @Override
    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
      if (row == 0)
        {
        box.setSelectedItem (agent.getType (column));
        return box;
        }
      // The border, alignment and font are set on each call because a single renderer component is
      // shared by all cells.
      setBorder (new EmptyBorder (4, 4, 4, 4));
      setHorizontalAlignment (SwingConstants.LEFT);
      setFont (getFont().deriveFont (Font.PLAIN));
      return c;
    }

  }
}
