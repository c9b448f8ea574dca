// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The host's table header look, with helpers for tables whose columns are selected by clicking
 * their headers.
 */
public class SubxTableHeaderUI extends BasicTableHeaderUI {

    private static final Color LINE_COLOR = Color.LIGHT_GRAY;

    /**
     * Selects table columns with the mouse on the header: a click selects the column under it,
     * a shift-click extends the selection from the anchor, a ctrl- or meta-click toggles one
     * column, and dragging along the header extends the selection. Add it to the header as mouse
     * listener and as mouse motion listener.
     */
    public static class TableColumnSelector extends MouseInputAdapter {

        private final JTable table;

        public TableColumnSelector(JTable table) {
            this.table = table;
        }

        private int columnAt(MouseEvent e) {
            return table.getTableHeader().columnAtPoint(e.getPoint());
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            int column = columnAt(e);
            if (column < 0) {
                return;
            }
            ListSelectionModel selection = table.getColumnModel().getSelectionModel();
            int toggleMask = InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK;
            if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 && selection.getAnchorSelectionIndex() >= 0) {
                selection.setSelectionInterval(selection.getAnchorSelectionIndex(), column);
            } else if ((e.getModifiersEx() & toggleMask) != 0) {
                if (selection.isSelectedIndex(column)) {
                    selection.removeSelectionInterval(column, column);
                } else {
                    selection.addSelectionInterval(column, column);
                }
            } else {
                selection.setSelectionInterval(column, column);
            }
            table.getTableHeader().repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            int column = columnAt(e);
            ListSelectionModel selection = table.getColumnModel().getSelectionModel();
            if (column >= 0 && selection.getAnchorSelectionIndex() >= 0) {
                selection.setSelectionInterval(selection.getAnchorSelectionIndex(), column);
                table.getTableHeader().repaint();
            }
        }
    }

    /**
     * Header renderer that shows the headers of selected columns in the table's selection colors.
     */
    public static class ColumnSelectionHeaderRenderer extends DefaultTableCellRenderer {

        public ColumnSelectionHeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, false, false, row, column);
            boolean columnSelected = table != null && table.getColumnModel().getSelectionModel().isSelectedIndex(column);
            if (columnSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                Color background = UIManager.getColor("TableHeader.background");
                Color foreground = UIManager.getColor("TableHeader.foreground");
                setBackground(background);
                setForeground(foreground);
            }
            if (table != null && table.getTableHeader() != null) {
                setFont(table.getTableHeader().getFont());
            }
            return this;
        }
    }

    /**
     * A one-pixel line along the bottom and the right edge, separating header cells.
     */
    public static class BottomRightBorder extends AbstractBorder {

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(LINE_COLOR);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.set(0, 0, 1, 1);
            return insets;
        }
    }
}
