// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.core.api.grid.QItemDescriptor;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.iapi.view.spreadsheet.QItemDescriptorSelection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.internal.Item;
import com.sytalin.ui.iapi.grid.QMatrixGridComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A plain grid of a projection's matrix: the rows list the items of the row categories, the
 * columns those of the column categories, and each cell shows what the renderer gives for it.
 */
public class MatrixGridComponent<P extends QFullProjection> extends JPanel implements QMatrixGridComponent<P>
{
    /**
     * The menu configurations shown when an item of the grid is right-clicked.
     */
    public static final String ITEM_MENU_PATH = "Item";

    /**
     * The menu configurations shown when a descriptor of an item of the grid is right-clicked.
     */
    public static final String ITEM_DESCRIPTOR_MENU_PATH = "ItemDescriptor";

    protected final Renderer<P> renderer;

    private final CellModel cellModel = new CellModel();
    private final RowHeaderModel rowHeaderModel = new RowHeaderModel();
    private final Map<QCategory, QItem> filterChoices = new HashMap<>();
    private final MatrixGridBodyComponent<P> body;
    private final JTable rowHeader;
    private final MatrixGridScrollPane scrollPane;
    private P projection;
    private ProjectionAxes axes = new ProjectionAxes(null, Map.of());
    private IActionContext actionContext;
    private DescriptorSelection descriptorSelection;
    private QCategory menuCategory;
    private boolean columnsPicked;

    public MatrixGridComponent(Renderer<P> renderer)
    {
        super(new BorderLayout());
        this.renderer = renderer;
        body = createBody();
        body.setModel(cellModel);
        body.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        body.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        rowHeader = new JTable(rowHeaderModel);
        rowHeader.setSelectionModel(body.getSelectionModel());
        rowHeader.setFocusable(false);
        rowHeader.getTableHeader().setReorderingAllowed(false);
        rowHeader.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowItemMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                maybeShowItemMenu(e);
            }
        });

        body.getTableHeader().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowColumnMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                maybeShowColumnMenu(e);
            }
        });
        body.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                descriptorSelection = null;
                columnsPicked = false;
                body.setColumnSelectionAllowed(false);
            }
        });

        scrollPane = new MatrixGridScrollPane();
        scrollPane.setViewportView(body);
        scrollPane.setRowHeaderView(rowHeader);
        scrollPane.setCorner(MatrixGridScrollPane.UPPER_LEFT_CORNER, rowHeader.getTableHeader());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Makes the body of the grid, the table of its cells.
     */
    protected MatrixGridBodyComponent<P> createBody()
    {
        return new MatrixGridBodyComponent<>(this, renderer);
    }

    /**
     * Whether the columns are made as wide as their contents.
     */
    protected boolean shouldAutoSizeAndWordWrap()
    {
        return true;
    }

    @Override
    public P getProjection()
    {
        return projection;
    }

    /**
     * Shows the projection's matrix; null empties the grid.
     */
    public void setProjection(P projection)
    {
        this.projection = projection;
        filterChoices.clear();
        refresh();
    }

    /**
     * Lays the grid out again from the matrix's present categories and items.
     */
    public void refresh()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        relayout();
    }

    /**
     * Lays out again, keeping the selected rows and columns whose items are still shown.
     */
    private void relayout()
    {
        List<List<QItem>> selectedRows = new ArrayList<>();
        for (int row : body.getSelectedRows())
        {
            selectedRows.add(axes.getRows().get(row));
        }
        List<List<QItem>> selectedColumns = new ArrayList<>();
        for (int column : body.getSelectedColumns())
        {
            selectedColumns.add(axes.getColumns().get(column));
        }
        axes = new ProjectionAxes(projection == null ? null : projection.getMatrix(), filterChoices);
        cellModel.fireTableStructureChanged();
        rowHeaderModel.fireTableStructureChanged();
        sizeColumns();
        reselect(body.getSelectionModel(), axes.getRows(), selectedRows);
        reselect(body.getColumnModel().getSelectionModel(), axes.getColumns(), selectedColumns);
    }

    private static void reselect(ListSelectionModel selection, List<List<QItem>> shown, List<List<QItem>> selected)
    {
        if (selected.isEmpty())
        {
            return;
        }
        selection.setValueIsAdjusting(true);
        try
        {
            for (int i = 0; i < shown.size(); i++)
            {
                if (selected.contains(shown.get(i)))
                {
                    selection.addSelectionInterval(i, i);
                }
            }
        }
        finally
        {
            selection.setValueIsAdjusting(false);
        }
    }

    /**
     * The categories of each axis and the rows and columns of the grid as it is laid out now.
     */
    public ProjectionAxes getAxes()
    {
        return axes;
    }

    /**
     * Shows the cells of the item of a filter category.
     */
    public void setFilterItem(QCategory category, QItem item)
    {
        filterChoices.put(category, item);
        refresh();
    }

    /**
     * The context whose menu configurations and actions the grid's context menu shows.
     */
    public void setActionContext(IActionContext context)
    {
        this.actionContext = context;
    }

    /**
     * Where edits of the cells are performed: the operation context of the grid's action context.
     */
    IOperationContext getOperationContext()
    {
        return actionContext;
    }

    public JComponent getColumnHeader()
    {
        return body.getTableHeader();
    }

    public JComponent getRowHeader()
    {
        return rowHeader;
    }

    public MatrixGridScrollPane getScrollPane()
    {
        return scrollPane;
    }

    public MatrixGridBodyComponent<P> getBody()
    {
        return body;
    }

    @Override
    public void clearSelection()
    {
        body.clearSelection();
    }

    @Override
    public void selectNode(QNode node, boolean extend, boolean scrollToVisible)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> selectNode(node, extend, scrollToVisible));
            return;
        }
        if (!selectLaidOutNode(node, extend, scrollToVisible))
        {
            // The node may be new; lay out again and look once more.
            relayout();
            selectLaidOutNode(node, extend, scrollToVisible);
        }
    }

    private boolean selectLaidOutNode(QNode node, boolean extend, boolean scrollToVisible)
    {
        int rowIndex = axes.getRowCategories().indexOf(node.getCategory());
        if (rowIndex >= 0)
        {
            int row = indexOf(axes.getRows(), rowIndex, node);
            if (row < 0)
            {
                return false;
            }
            int anchor = body.getSelectionModel().getAnchorSelectionIndex();
            if (extend && anchor >= 0)
            {
                body.getSelectionModel().addSelectionInterval(anchor, row);
            }
            else
            {
                body.getSelectionModel().setSelectionInterval(row, row);
            }
            if (body.getColumnCount() > 0)
            {
                body.getColumnModel().getSelectionModel().setSelectionInterval(0, body.getColumnCount() - 1);
            }
            if (scrollToVisible)
            {
                body.scrollRectToVisible(body.getCellRect(row, 0, true));
            }
            return true;
        }
        int columnIndex = axes.getColumnCategories().indexOf(node.getCategory());
        if (columnIndex >= 0)
        {
            int column = indexOf(axes.getColumns(), columnIndex, node);
            if (column < 0)
            {
                return false;
            }
            ListSelectionModel columns = body.getColumnModel().getSelectionModel();
            if (extend && columns.getAnchorSelectionIndex() >= 0)
            {
                columns.addSelectionInterval(columns.getAnchorSelectionIndex(), column);
            }
            else
            {
                columns.setSelectionInterval(column, column);
            }
            if (body.getRowCount() > 0)
            {
                body.getSelectionModel().setSelectionInterval(0, body.getRowCount() - 1);
            }
            if (scrollToVisible)
            {
                body.scrollRectToVisible(body.getCellRect(0, column, true));
            }
            return true;
        }
        return false;
    }

    /**
     * The first combination whose item at the index is the node or lies inside it.
     */
    private static int indexOf(List<List<QItem>> combinations, int index, QNode node)
    {
        for (int i = 0; i < combinations.size(); i++)
        {
            if (isInside(combinations.get(i).get(index), node))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean isInside(QNode item, QNode node)
    {
        for (QNode n = item; n != null; n = n.getParent())
        {
            if (n == node)
            {
                return true;
            }
            if (n instanceof QCategory)
            {
                break;
            }
        }
        return false;
    }

    /**
     * The items of the selected rows; when whole columns are selected instead (every row, not
     * every column, or columns picked by their header), the items of those columns.
     */
    public List<QItem> getSelectedItems()
    {
        List<List<QItem>> combinations = new ArrayList<>();
        boolean allRows = body.getRowCount() > 0 && body.getSelectedRowCount() == body.getRowCount();
        int selectedColumns = body.getColumnModel().getSelectionModel().isSelectionEmpty() ? 0 : body.getSelectedColumnCount();
        if (allRows && selectedColumns > 0 && (selectedColumns < body.getColumnCount() || columnsPicked)
            && !axes.getColumnCategories().isEmpty())
        {
            for (int column : body.getSelectedColumns())
            {
                combinations.add(axes.getColumns().get(column));
            }
        }
        else
        {
            for (int row : body.getSelectedRows())
            {
                combinations.add(axes.getRows().get(row));
            }
        }
        List<QItem> items = new ArrayList<>();
        for (List<QItem> combination : combinations)
        {
            for (QItem item : combination)
            {
                if (!items.contains(item))
                {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The selection of the grid as it is now.
     */
    public GridSelection getSelection()
    {
        return new GridSelection(projection, getSelectedItems(), body.getSelectedRowCount() == 0);
    }

    /**
     * The row header's columns are as wide as their names and descriptors; the cells' columns, when
     * the grid sizes them, as wide as their contents.
     */
    private void sizeColumns()
    {
        for (int column = 0; column < rowHeader.getColumnCount(); column++)
        {
            sizeColumn(rowHeader, column);
        }
        rowHeader.setPreferredScrollableViewportSize(new Dimension(rowHeader.getPreferredSize().width, 0));
        if (!shouldAutoSizeAndWordWrap())
        {
            return;
        }
        for (int column = 0; column < body.getColumnCount(); column++)
        {
            sizeColumn(body, column);
        }
    }

    private static void sizeColumn(JTable table, int column)
    {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        Component header = table.getTableHeader().getDefaultRenderer()
            .getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
        int width = header.getPreferredSize().width;
        for (int row = 0; row < Math.min(table.getRowCount(), 200); row++)
        {
            Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, cell.getPreferredSize().width);
        }
        tableColumn.setPreferredWidth(Math.max(60, Math.min(400, width + 12)));
    }

    /**
     * A right-click on an item's name shows the item menu for the selected rows; on one of its
     * descriptors, the descriptor menu for that descriptor. Any other press ends the descriptor
     * selection. A press gives the grid the focus, as a press on its cells does.
     */
    private void maybeShowItemMenu(MouseEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            columnsPicked = false;
            body.setColumnSelectionAllowed(false);
            body.requestFocusInWindow();
        }
        if (!e.isPopupTrigger() || actionContext == null)
        {
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                descriptorSelection = null;
            }
            return;
        }
        int row = rowHeader.rowAtPoint(e.getPoint());
        if (row >= 0 && !body.isRowSelected(row))
        {
            body.getSelectionModel().setSelectionInterval(row, row);
        }
        QItemDescriptor descriptor = row < 0 ? null : getDescriptorAt(row, rowHeader.columnAtPoint(e.getPoint()));
        descriptorSelection = descriptor == null ? null : new DescriptorSelection(descriptor);
        menuCategory = getRowCategoryAt(rowHeader.columnAtPoint(e.getPoint()));
        showMenu(descriptor == null ? ITEM_MENU_PATH : ITEM_DESCRIPTOR_MENU_PATH, e);
    }

    /**
     * A right-click on a column's header selects the column and shows the item menu for it. A press
     * gives the grid the focus.
     */
    private void maybeShowColumnMenu(MouseEvent e)
    {
        int column = body.columnAtPoint(e.getPoint());
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            descriptorSelection = null;
            body.requestFocusInWindow();
            if (SwingUtilities.isLeftMouseButton(e) && column >= 0)
            {
                ListSelectionModel columns = body.getColumnModel().getSelectionModel();
                if (columnsPicked && e.isShiftDown() && columns.getAnchorSelectionIndex() >= 0)
                {
                    columns.addSelectionInterval(columns.getAnchorSelectionIndex(), column);
                }
                else if (columnsPicked && (e.isControlDown() || e.isMetaDown()))
                {
                    columns.addSelectionInterval(column, column);
                }
                else
                {
                    columns.setSelectionInterval(column, column);
                }
                pickColumns();
            }
        }
        if (!e.isPopupTrigger() || actionContext == null)
        {
            return;
        }
        if (column >= 0 && (!columnsPicked || !body.isColumnSelected(column)))
        {
            body.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
        }
        pickColumns();
        menuCategory = null;
        showMenu(ITEM_MENU_PATH, e);
    }

    /**
     * The columns selected are picked by their headers: every row is selected with them, and only
     * their cells show as selected.
     */
    private void pickColumns()
    {
        if (body.getRowCount() > 0)
        {
            body.getSelectionModel().setSelectionInterval(0, body.getRowCount() - 1);
        }
        columnsPicked = true;
        body.setColumnSelectionAllowed(true);
    }

    private void showMenu(String path, MouseEvent e)
    {
        JPopupMenu menu = new JPopupMenu();
        for (MenuConfiguration configuration : MenuManager.instance().getMenuConfigurations(path))
        {
            JMenuItem item = configuration.createComponent(actionContext);
            if (item != null)
            {
                menu.add(item);
            }
        }
        if (menu.getComponentCount() > 0)
        {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * @return the row category whose names or descriptors the row header's column shows, or null
     */
    private QCategory getRowCategoryAt(int column)
    {
        int index = 0;
        for (QCategory category : axes.getRowCategories())
        {
            index += 1 + getVisibleDescriptors(category).size();
            if (column < index)
            {
                return column < 0 ? null : category;
            }
        }
        return null;
    }

    /**
     * @return the items whose names the header cell at the point shows: on the row header the
     *         row's item of the column's category, on the column header the column's items
     */
    public List<QItem> getHeaderItemsAt(Component header, Point point)
    {
        if (header == rowHeader)
        {
            int row = rowHeader.rowAtPoint(point);
            int index = axes.getRowCategories().indexOf(getRowCategoryAt(rowHeader.columnAtPoint(point)));
            return row < 0 || index < 0 ? List.of() : List.of(axes.getRows().get(row).get(index));
        }
        int column = body.getTableHeader().columnAtPoint(point);
        return header != body.getTableHeader() || column < 0 ? List.of() : axes.getColumns().get(column);
    }

    /**
     * The row category whose column of the row header the item menu was last shown for; null when
     * it was shown for columns.
     */
    public QCategory getMenuCategory()
    {
        return menuCategory;
    }

    /**
     * The descriptor right-clicked last in the row header, as the selection the descriptor menu's
     * actions read; null when the last press was elsewhere.
     */
    public QItemDescriptorSelection getDescriptorSelection()
    {
        return descriptorSelection;
    }

    /**
     * @return the descriptors the view shows for the category, in the category's order
     */
    private List<String> getVisibleDescriptors(QCategory category)
    {
        return projection instanceof QInternalFullProjection
            ? ((QInternalFullProjection)projection).getVisibleItemDescriptors(category) : List.of();
    }

    /**
     * @return the text of the item's value for the descriptor
     */
    private static String getDescriptorText(QItem item, String descriptor)
    {
        Object value = item instanceof Item ? ((Item)item).getDescriptorValue(descriptor) : null;
        if (value instanceof Double || value instanceof Float)
        {
            return AggregationUtils.getDoubleFormat().format(value);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * @return the descriptor of the row's item that the row header's column shows, or null when
     *         the column shows the item's name
     */
    private QItemDescriptor getDescriptorAt(int row, int column)
    {
        int index = 0;
        List<QItem> items = axes.getRows().get(row);
        for (int c = 0; c < axes.getRowCategories().size(); c++)
        {
            List<String> descriptors = getVisibleDescriptors(axes.getRowCategories().get(c));
            if (column == index)
            {
                return null;
            }
            if (column <= index + descriptors.size())
            {
                return c < items.size() ? new QItemDescriptor(items.get(c), descriptors.get(column - index - 1)) : null;
            }
            index += descriptors.size() + 1;
        }
        return null;
    }

    /**
     * The selection of one descriptor of one item.
     */
    private final class DescriptorSelection implements QItemDescriptorSelection
    {
        private final QItemDescriptor descriptor;

        DescriptorSelection(QItemDescriptor descriptor)
        {
            this.descriptor = descriptor;
        }

        @Override
        public QFullProjection getProjection()
        {
            return projection;
        }

        @Override
        public Stream<QItemDescriptor> stream()
        {
            return Stream.of(descriptor);
        }

        @Override
        public QItemDescriptor getTargetItemDescriptor()
        {
            return descriptor;
        }
    }

    /**
     * The text of a cell, as the renderer gives it.
     */
    String getCellText(List<QItem> coordinate)
    {
        return coordinate == null || projection == null ? "" : renderer.getCellText(projection, coordinate);
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A cell of the grid: its coordinate and its text.
     */
    static final class Cell
    {
        final List<QItem> coordinate;
        final String text;

        Cell(List<QItem> coordinate, String text)
        {
            this.coordinate = coordinate;
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text == null ? "" : text;
        }
    }

    private class CellModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return projection == null ? 0 : axes.getRows().size();
        }

        @Override
        public int getColumnCount()
        {
            return projection == null ? 0 : axes.getColumns().size();
        }

        /**
         * The names of the column's items, and under them the values of their descriptors the view
         * shows.
         */
        @Override
        public String getColumnName(int column)
        {
            List<QItem> items = axes.getColumns().get(column);
            if (items.isEmpty())
            {
                return "Value";
            }
            String name = items.stream().map(QNode::getName).collect(Collectors.joining(" / "));
            List<String> lines = new ArrayList<>();
            for (QItem item : items)
            {
                for (String descriptor : getVisibleDescriptors(item.getCategory()))
                {
                    lines.add(escape(getDescriptorText(item, descriptor)));
                }
            }
            return lines.isEmpty() ? name : "<html><center>" + escape(name) + "<br><i>" + String.join("<br>", lines)
                + "</i></center></html>";
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            List<QItem> coordinate = axes.getCoordinate(row, column);
            return new Cell(coordinate, getCellText(coordinate));
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return axes.getCoordinate(row, column) != null;
        }

        @Override
        public void setValueAt(Object value, int row, int column)
        {
            List<QItem> coordinate = axes.getCoordinate(row, column);
            if (coordinate != null)
            {
                body.setCellValue(coordinate, value);
                fireTableCellUpdated(row, column);
            }
        }
    }

    private class RowHeaderModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return cellModel.getRowCount();
        }

        /**
         * A column per row category for its items' names, followed by one per descriptor of it that
         * the view shows.
         */
        @Override
        public int getColumnCount()
        {
            int count = 0;
            for (QCategory category : axes.getRowCategories())
            {
                count += 1 + getVisibleDescriptors(category).size();
            }
            return Math.max(1, count);
        }

        @Override
        public String getColumnName(int column)
        {
            int index = 0;
            for (QCategory category : axes.getRowCategories())
            {
                List<String> descriptors = getVisibleDescriptors(category);
                if (column == index)
                {
                    return category.getName();
                }
                if (column <= index + descriptors.size())
                {
                    return descriptors.get(column - index - 1);
                }
                index += descriptors.size() + 1;
            }
            return "";
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            List<QItem> items = axes.getRows().get(row);
            QItemDescriptor descriptor = getDescriptorAt(row, column);
            if (descriptor != null)
            {
                return getDescriptorText(descriptor.getItem(), descriptor.getDescriptor());
            }
            int index = 0;
            int categoryIndex = 0;
            while (categoryIndex < axes.getRowCategories().size() && index < column)
            {
                index += 1 + getVisibleDescriptors(axes.getRowCategories().get(categoryIndex)).size();
                categoryIndex++;
            }
            if (index != column || categoryIndex >= items.size())
            {
                return "";
            }
            QItem item = items.get(categoryIndex);
            StringBuilder name = new StringBuilder();
            for (QParentNode p = item.getParent(); p != null && !(p instanceof QCategory); p = p.getParent())
            {
                name.append("  ");
            }
            return name.append(item.getName()).toString();
        }
    }
}
