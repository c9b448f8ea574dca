// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A list that chooses one of its action's current options. The action's updates set the options
 * and the selection; a selection by the user fires the action. A double-click on an entry fires
 * the double-click action, with this list (and its selection) as the source.
 */
public class SingleListWidget<T> extends JList<T> implements IWidget<T>
{
    private AbstractInspectorAction<T> action;

    private AbstractInspectorAction<T> doubleClickAction;

    /** Whether a null entry is offered before the options. */
    private final boolean includeNull;

    private final Function<? super T, String> labelProvider;

    private final DefaultListModel<T> model = new DefaultListModel<>();

    private T value;

    /** True while the list or selection is changed from code, so no action is fired. */
    private boolean adjusting;

    public SingleListWidget(AbstractInspectorAction<T> action)
    {
        this(action, false, null);
    }

    /**
     * @param includeNull whether a null entry is offered before the options
     * @param labelProvider gives the text shown for an entry; null shows its toString()
     */
    public SingleListWidget(AbstractInspectorAction<T> action, boolean includeNull,
            Function<? super T, String> labelProvider)
    {
        this.includeNull = includeNull;
        this.labelProvider = labelProvider;
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new LabelRenderer());
        addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
            {
                selectionChanged();
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                {
                    doubleClicked(e);
                }
            }
        });
        setInspectorAction(action);
        showOptions();
    }

    /**
     * @param action fired with this list as the source when an entry is double-clicked
     */
    public void setDoubleClickAction(AbstractInspectorAction<T> action)
    {
        this.doubleClickAction = action;
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<T> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<T> getInspectorAction()
    {
        return action;
    }

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public void setValue(T newValue)
    {
        value = newValue;
        showOptions();
    }

    /**
     * Takes the action's current options and selects the value among them.
     */
    private void showOptions()
    {
        List<T> items = new ArrayList<>();
        if (includeNull)
        {
            items.add(null);
        }
        if (action != null)
        {
            Collection<? extends T> options = action.getCurrentOptions();
            if (options != null)
            {
                items.addAll(options);
            }
        }

        adjusting = true;
        try
        {
            boolean same = model.getSize() == items.size();
            for (int i = 0; same && i < items.size(); i++)
            {
                same = Objects.equals(model.getElementAt(i), items.get(i));
            }
            if (!same)
            {
                model.clear();
                for (T item : items)
                {
                    model.addElement(item);
                }
            }
            int index = items.indexOf(value);
            if (index < 0 || (value == null && !includeNull))
            {
                clearSelection();
            }
            else if (getSelectedIndex() != index)
            {
                setSelectedIndex(index);
                ensureIndexIsVisible(index);
            }
        }
        finally
        {
            adjusting = false;
        }
    }

    private void selectionChanged()
    {
        if (adjusting)
        {
            return;
        }
        T selected = getSelectedIndex() >= 0 ? model.getElementAt(getSelectedIndex()) : null;
        if (!Objects.equals(selected, value))
        {
            value = selected;
            WidgetAdapter.fireAction(this);
        }
    }

    private void doubleClicked(MouseEvent e)
    {
        int index = locationToIndex(e.getPoint());
        if (doubleClickAction == null || index < 0 || !getCellBounds(index, index).contains(e.getPoint()))
        {
            return;
        }
        value = model.getElementAt(index);
        doubleClickAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    /**
     * Shows each entry with the text the label provider gives for it.
     */
    private class LabelRenderer extends DefaultListCellRenderer
    {
        @Override
        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList<?> list, Object entry, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, entry, index, isSelected, cellHasFocus);
            String text;
            if (labelProvider != null && entry != null)
            {
                text = labelProvider.apply((T) entry);
            }
            else
            {
                text = entry == null ? "" : entry.toString();
            }
            setText(text == null || text.isEmpty() ? " " : text);
            return this;
        }
    }
}
