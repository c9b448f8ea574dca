// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.spreadsheet;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The strip of a spreadsheet that shows a tile for each category on one axis. While a drag is
 * going on, the strip can mark itself as a drop zone and mark the tiles that take the drag.
 *
 * @param <T> the component type of the tiles
 */
public abstract class AbstractCategoryTileContainer<T extends JComponent> extends JPanel
{
    /**
     * The axes of a spreadsheet.
     */
    public enum Axis
    {
        ROW, COLUMN, FILTER
    }

    private final Axis axis;
    private final Map<QCategory, T> tiles = new LinkedHashMap<>();
    private boolean neverCollapse;
    private boolean drawDropZone;
    private Predicate<QNode> dropTest;

    protected AbstractCategoryTileContainer(Axis axis)
    {
        super(new FlowLayout(axis == Axis.ROW ? FlowLayout.LEFT : FlowLayout.LEADING, 4, 2));
        this.axis = axis;
        setOpaque(false);
        updateVisibility();
    }

    public Axis getAxis()
    {
        return axis;
    }

    /**
     * Makes the tile of a category.
     */
    protected abstract T createTile(QCategory category);

    /**
     * Marks a tile as one that takes (or does not take) the present drag.
     */
    protected abstract void setTileAcceptsDrop(T tile, boolean accepts);

    /**
     * Shows a tile for each of the categories, in their order.
     */
    public void setCategories(List<QCategory> categories)
    {
        removeAll();
        Map<QCategory, T> old = new LinkedHashMap<>(tiles);
        tiles.clear();
        for (QCategory category : categories)
        {
            T tile = old.containsKey(category) ? old.get(category) : createTile(category);
            tiles.put(category, tile);
            add(tile);
        }
        updateDropMarks();
        updateVisibility();
        revalidate();
        repaint();
    }

    public List<QCategory> getCategories()
    {
        return new ArrayList<>(tiles.keySet());
    }

    public T getTile(QCategory category)
    {
        return tiles.get(category);
    }

    /**
     * Whether the strip stays shown when it has no tiles.
     */
    public void setNeverCollapse(boolean neverCollapse)
    {
        this.neverCollapse = neverCollapse;
        updateVisibility();
    }

    public boolean isNeverCollapse()
    {
        return neverCollapse;
    }

    /**
     * @param draw whether the strip marks itself as a place the drag can be dropped
     * @param nodeTest tells which categories' tiles take the drag; null when none do
     */
    public void setDrawDropZone(boolean draw, Predicate<QNode> nodeTest)
    {
        this.drawDropZone = draw;
        this.dropTest = nodeTest;
        updateDropMarks();
        updateVisibility();
        repaint();
    }

    public boolean isDrawDropZone()
    {
        return drawDropZone;
    }

    private void updateDropMarks()
    {
        for (Map.Entry<QCategory, T> entry : tiles.entrySet())
        {
            setTileAcceptsDrop(entry.getValue(), dropTest != null && dropTest.test(entry.getKey()));
        }
    }

    private void updateVisibility()
    {
        setVisible(neverCollapse || drawDropZone || !tiles.isEmpty());
    }

    @Override
    public Dimension getMinimumSize()
    {
        Dimension size = super.getMinimumSize();
        return neverCollapse ? new Dimension(Math.max(size.width, 24), Math.max(size.height, 24)) : size;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        return neverCollapse ? new Dimension(Math.max(size.width, 24), Math.max(size.height, 24)) : size;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (drawDropZone)
        {
            Color color = UIManager.getColor("List.selectionBackground");
            Graphics2D g2 = (Graphics2D)g.create();
            try
            {
                g2.setColor(color == null ? Color.BLUE : color);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    new float[] { 5f, 3f }, 0f));
                g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
            }
            finally
            {
                g2.dispose();
            }
        }
    }
}
