// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer for values of type T that shows the text a subclass gives for each value,
 * drawn as the default list renderer draws it.
 */
public abstract class AbstractDefaultListCellRenderer<T> implements ListCellRenderer<T>
{
    private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();

    /**
     * @return the text shown for the value (which may be null)
     */
    protected abstract String getDisplayString(T value);

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        String text = getDisplayString(value);
        renderer.getListCellRendererComponent(list, text == null || text.isEmpty() ? " " : text, index, isSelected,
                cellHasFocus);
        return renderer;
    }
}
