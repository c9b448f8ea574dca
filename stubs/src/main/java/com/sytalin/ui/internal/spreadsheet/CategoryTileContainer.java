// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.spreadsheet;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The category tiles of one axis of a spreadsheet. A tile on the filter axis also lets the user
 * choose the item whose cells the grid shows.
 */
public class CategoryTileContainer extends AbstractCategoryTileContainer<CategoryTileContainer.Tile>
{
    private final StandAloneSpreadsheetComponent spreadsheet;

    public CategoryTileContainer(StandAloneSpreadsheetComponent spreadsheet, Axis axis)
    {
        super(axis);
        this.spreadsheet = spreadsheet;
    }

    @Override
    protected Tile createTile(QCategory category)
    {
        return new Tile(category);
    }

    @Override
    protected void setTileAcceptsDrop(Tile tile, boolean accepts)
    {
        tile.setAcceptsDrop(accepts);
    }

    /**
     * Shows the items of the filter categories' tiles again.
     */
    void refreshFilterChoices()
    {
        for (QCategory category : getCategories())
        {
            getTile(category).refreshItems();
        }
    }

    /**
     * A category's tile: its name, and on the filter axis the item shown.
     */
    public class Tile extends JPanel
    {
        private final QCategory category;
        private final JLabel label;
        private final JComboBox<QItem> items;
        private boolean acceptsDrop;
        private boolean updating;

        Tile(QCategory category)
        {
            super(new BorderLayout(4, 0));
            this.category = category;
            label = new JLabel(category.getName());
            add(label, BorderLayout.WEST);
            if (getAxis() == Axis.FILTER)
            {
                items = new JComboBox<>();
                items.setRenderer(new DefaultListCellRenderer());
                items.addActionListener(e -> {
                    if (!updating && items.getSelectedItem() != null)
                    {
                        spreadsheet.getMatrixGrid().setFilterItem(category, (QItem)items.getSelectedItem());
                    }
                });
                add(items, BorderLayout.CENTER);
                refreshItems();
            }
            else
            {
                items = null;
            }
            setToolTipText(getAxis().name().charAt(0) + getAxis().name().substring(1).toLowerCase()
                + " category " + category.getName());
            MouseAdapter mouse = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    spreadsheet.setSelectedCategory(Tile.this.category);
                    spreadsheet.maybeShowCategoryMenu(e);
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    spreadsheet.maybeShowCategoryMenu(e);
                }
            };
            addMouseListener(mouse);
            label.addMouseListener(mouse);
            updateBorder(false);
        }

        public QCategory getCategory()
        {
            return category;
        }

        void refreshItems()
        {
            if (items == null)
            {
                return;
            }
            updating = true;
            try
            {
                items.removeAllItems();
                for (QItem item : category.getItems())
                {
                    items.addItem(item);
                }
                QItem shown = spreadsheet.getMatrixGrid().getAxes().getFilterItem(category);
                if (shown != null)
                {
                    items.setSelectedItem(shown);
                }
            }
            finally
            {
                updating = false;
            }
        }

        void setAcceptsDrop(boolean acceptsDrop)
        {
            this.acceptsDrop = acceptsDrop;
            updateBorder(spreadsheet.getSelectedCategory() == category);
        }

        void updateBorder(boolean selected)
        {
            Color line = acceptsDrop ? UIManager.getColor("List.selectionBackground")
                : selected ? UIManager.getColor("Component.focusColor") : Color.GRAY;
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(line == null ? Color.GRAY : line, acceptsDrop || selected ? 2 : 1, true),
                BorderFactory.createEmptyBorder(2, 6, 2, 6)));
        }
    }
}
