// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.spreadsheet;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.context.IActionContextParent;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.iapi.dnd2.IDropTarget;
import com.subx.general.ui.iapi.dnd2.SubxDragSupport;
import com.sytalin.aggregation.core.internal.AggregationInterfaces;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.ui.internal.QueryResultAxisDropTarget;
import com.sytalin.aggregation.ui.internal.QueryResultSpreadsheetDropTarget;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.core.api.grid.range.QProjectionCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.internal.Matrix;
import com.sytalin.ui.iapi.grid.QMatrixGridComponent;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer.Axis;
import com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent;
import com.sytalin.ui.internal.grid.GridSelection;
import com.sytalin.ui.internal.grid.MatrixGridComponent;
import com.sytalin.ui.internal.grid.ProjectionAxes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A spreadsheet of one projection: a strip of category tiles for the filter, the columns and the
 * rows, a bar of action buttons and the grid of the cells. It is an action context of its own,
 * inside the context parent it is given, and takes drags over itself as a drop target.
 */
public class StandAloneSpreadsheetComponent extends JPanel
    implements QInternalSpreadsheetComponent, IActionContext, IDropTarget
{
    /**
     * The menu configurations shown when a category tile is right-clicked.
     */
    public static final String CATEGORY_MENU_PATH = "Category";

    protected final MatrixGridComponent<QFullProjection> grid;
    protected final JComponent rowAxis;
    protected final JComponent columnAxis;
    protected final JComponent filterAxis;

    private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    /**
     * Lays the spreadsheet out again when the matrix gets or loses a category, or its items and
     * cells are computed anew.
     */
    private final class MatrixListener extends QMatrix.StructureListenerAdapter implements Matrix.ContentsListener
    {
        @Override
        public void categoryDidAdd(QMatrix sender, QCategory category, int axis)
        {
            refresh();
        }

        @Override
        public void categoryDidRemove(QMatrix sender, QCategory category, int axis)
        {
            refresh();
        }

        @Override
        public void matrixContentsDidChange(QMatrix sender)
        {
            refresh();
        }
    }

    private final MatrixListener structureListener = new MatrixListener();
    private QFullProjection projection;
    private IActionContextParent contextParent;
    private QCategory selectedCategory;

    public StandAloneSpreadsheetComponent()
    {
        super(new BorderLayout());
        int gap = getInternalGap();
        grid = createGrid(this::getCellText);
        grid.setActionContext(this);
        rowAxis = new CategoryTileContainer(this, Axis.ROW);
        columnAxis = new CategoryTileContainer(this, Axis.COLUMN);
        filterAxis = new CategoryTileContainer(this, Axis.FILTER);
        buttonBar.setOpaque(false);

        JPanel top = new JPanel(new BorderLayout(gap, 0));
        top.setOpaque(false);
        top.add(filterAxis, BorderLayout.CENTER);
        top.add(buttonBar, BorderLayout.EAST);

        JPanel tiles = new JPanel();
        tiles.setOpaque(false);
        tiles.setLayout(new BoxLayout(tiles, BoxLayout.Y_AXIS));
        for (JComponent strip : new JComponent[] { top, columnAxis, rowAxis })
        {
            strip.setAlignmentX(LEFT_ALIGNMENT);
            tiles.add(strip);
            tiles.add(Box.createVerticalStrut(gap));
        }
        setBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));
        add(tiles, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);
    }

    /**
     * Makes the grid of the spreadsheet.
     */
    protected MatrixGridComponent<QFullProjection> createGrid(QMatrixGridComponent.Renderer<QFullProjection> renderer)
    {
        return new MatrixGridComponent<>(renderer);
    }

    /**
     * The gap between the parts of the spreadsheet, in pixels.
     */
    protected int getInternalGap()
    {
        return 6;
    }

    /**
     * The text of a cell: the value the matrix holds there, a number or date in the format of the
     * data item of its coordinate that has one.
     */
    private String getCellText(QFullProjection projection, List<QItem> coordinate)
    {
        QMatrix matrix = projection.getMatrix();
        Object value = matrix instanceof QInternalMatrix ? ((QInternalMatrix)matrix).getCellValue(coordinate) : null;
        if (value instanceof Number || value instanceof Date)
        {
            for (QItem item : coordinate)
            {
                Format format = item.get(Properties.DATA_ITEM_FORMAT_PROPERTY);
                if (format != null)
                {
                    try
                    {
                        return format.format(value);
                    }
                    catch (IllegalArgumentException e)
                    {
                        break;
                    }
                }
            }
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Shows the projection and follows the changes of its matrix until unwired.
     */
    public void wireToViewLayer(QFullProjection projection)
    {
        unwireFromViewLayer();
        this.projection = projection;
        if (projection != null)
        {
            projection.getMatrix().addListener(structureListener);
        }
        grid.setProjection(projection);
        SubxDragSupport.setupDropTarget(this, this);
        SubxDragSupport.setupDropTarget(grid.getBody(), this);
        refresh();
    }

    public void unwireFromViewLayer()
    {
        if (projection != null)
        {
            projection.getMatrix().removeListener(structureListener);
            SubxDragSupport.teardownDropTarget(this);
            SubxDragSupport.teardownDropTarget(grid.getBody());
        }
        projection = null;
        selectedCategory = null;
        grid.setProjection(null);
        refresh();
    }

    /**
     * Lays the tiles and the grid out again from the matrix.
     */
    public void refresh()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        grid.refresh();
        ProjectionAxes axes = grid.getAxes();
        ((AbstractCategoryTileContainer<?>)rowAxis).setCategories(axes.getRowCategories());
        ((AbstractCategoryTileContainer<?>)columnAxis).setCategories(axes.getColumnCategories());
        ((AbstractCategoryTileContainer<?>)filterAxis).setCategories(axes.getFilterCategories());
        ((CategoryTileContainer)filterAxis).refreshFilterChoices();
        boolean showTiles = !(projection instanceof QInternalFullProjection)
            || !((QInternalFullProjection)projection).isHideCategoryTiles();
        for (JComponent strip : new JComponent[] { rowAxis, columnAxis, filterAxis })
        {
            strip.setVisible(showTiles && (((AbstractCategoryTileContainer<?>)strip).isNeverCollapse()
                || !((AbstractCategoryTileContainer<?>)strip).getCategories().isEmpty()));
        }
        revalidate();
        repaint();
    }

    public void setContextParent(IActionContextParent parent)
    {
        this.contextParent = parent;
    }

    public IActionContextParent getContextParent()
    {
        return contextParent;
    }

    /**
     * @return the projection shown, as the full projection of a view, or null
     */
    public QInternalFullProjection getProjection()
    {
        return projection instanceof QInternalFullProjection ? (QInternalFullProjection)projection : null;
    }

    @Override
    public MatrixGridComponent<QFullProjection> getMatrixGrid()
    {
        return grid;
    }

    @Override
    public void addActionButton(JComponent button, boolean leading)
    {
        buttonBar.add(button, leading ? 0 : -1);
        buttonBar.revalidate();
        buttonBar.repaint();
    }

    @Override
    public void removeActionButton(JComponent button)
    {
        buttonBar.remove(button);
        buttonBar.revalidate();
        buttonBar.repaint();
    }

    public QCategory getSelectedCategory()
    {
        return selectedCategory;
    }

    /**
     * Selects the category whose tile was clicked.
     */
    public void setSelectedCategory(QCategory category)
    {
        selectedCategory = category;
        for (JComponent strip : new JComponent[] { rowAxis, columnAxis, filterAxis })
        {
            CategoryTileContainer container = (CategoryTileContainer)strip;
            for (QCategory c : container.getCategories())
            {
                container.getTile(c).updateBorder(c == category);
            }
        }
    }

    void maybeShowCategoryMenu(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (MenuConfiguration configuration : MenuManager.instance().getMenuConfigurations(CATEGORY_MENU_PATH))
        {
            JMenuItem item = configuration.createComponent(this);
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
     * The objects of the spreadsheet itself: the spreadsheet, its projection, the grid's selection
     * and the selected category, with its aggregation views (e.g. its quantized view).
     */
    public <T> T getLocalInterface(Class<T> type)
    {
        if (type.isInstance(this))
        {
            return type.cast(this);
        }
        if (projection != null && type.isInstance(projection))
        {
            return type.cast(projection);
        }
        if (projection != null && grid.getDescriptorSelection() != null && type.isInstance(grid.getDescriptorSelection()))
        {
            return type.cast(grid.getDescriptorSelection());
        }
        if (type == QProjectionCategory.class)
        {
            return selectedCategory == null || projection == null ? null
                : type.cast(new ProjectionCategory(selectedCategory, projection));
        }
        T facet = selectedCategory == null || projection == null ? null
            : AggregationInterfaces.provide(selectedCategory, type);
        if (facet != null)
        {
            return facet;
        }
        if (projection != null && type.isAssignableFrom(GridSelection.class))
        {
            return type.cast(grid.getSelection());
        }
        return null;
    }

    /**
     * The spreadsheet's own objects, then those of its context parent.
     */
    @Override
    public <T> T getInterface(Class<T> type)
    {
        T local = getLocalInterface(type);
        if (local == null && contextParent instanceof IActionContext)
        {
            return ((IActionContext)contextParent).getInterface(type);
        }
        return local;
    }

    /**
     * Performs the operation through the context parent when it runs operations; else at once,
     * and then lays the spreadsheet out again.
     */
    @Override
    public <T> T perform(String name, IOperation<T> operation)
    {
        if (contextParent instanceof IOperationContext)
        {
            return ((IOperationContext)contextParent).perform(name, operation);
        }
        try
        {
            return operation.perform();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        finally
        {
            refresh();
        }
    }

    /**
     * Fields of a matrix's source dragged over the spreadsheet are taken: on the tiles of an axis
     * they make categories there, on the grid data items.
     */
    @Override
    public DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action)
    {
        boolean accepted = projection != null && (QueryResultAxisDropTarget.canAccept(transferable, Axis.ROW)
            || QueryResultSpreadsheetDropTarget.canAccept(transferable, projection.getMatrix()));
        return accepted ? DropAction.COPY : DropAction.NONE;
    }

    @Override
    public void dragExit(Component component)
    {
        repaint();
    }

    /**
     * The part of the spreadsheet under the drop takes it: an axis's strip of tiles, or the grid.
     */
    @Override
    public boolean drop(Transferable transferable, Component component, Point location, DropAction action)
    {
        if (projection == null)
        {
            return false;
        }
        Point point = SwingUtilities.convertPoint(component, location, this);
        Component target = SwingUtilities.getDeepestComponentAt(this, point.x, point.y);
        for (JComponent strip : new JComponent[] { rowAxis, columnAxis, filterAxis })
        {
            if (target != null && (target == strip || SwingUtilities.isDescendingFrom(target, strip)))
            {
                return QueryResultAxisDropTarget.drop(transferable, projection.getMatrix(),
                    ((AbstractCategoryTileContainer<?>)strip).getAxis(), this);
            }
        }
        if (component == grid.getBody() || target != null && SwingUtilities.isDescendingFrom(target, grid))
        {
            return QueryResultSpreadsheetDropTarget.drop(transferable, projection.getMatrix(), this);
        }
        return false;
    }
}
