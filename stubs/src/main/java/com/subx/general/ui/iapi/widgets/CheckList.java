// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A list of check boxes that chooses any number of values. The value is the collection of ticked
 * entries. The action's current options are groups of entries (collections), shown one after the
 * other; {@link #setOptions} replaces them. Ticking or clearing an entry fires the action.
 * <p>
 * When the options change, ticked values that are no longer offered are dropped; a
 * {@link FilterableCheckList} keeps them, so a filter can hide entries without clearing them.
 */
public class CheckList<E> extends JPanel implements IWidget<Collection<E>>, IUpdatable
{
    private AbstractInspectorAction<Collection<E>> action;

    /** Options set on the widget; null to take the action's current options. */
    private Collection<? extends Collection<E>> options;

    private final boolean sorted;

    private final DefaultListModel<E> model = new DefaultListModel<>();

    private final JList<E> list = new JList<>(model);

    private final Set<E> checked = new LinkedHashSet<>();

    /**
     * @param selectAllButtons whether buttons to tick and clear all shown entries are offered
     * @param sorted whether the entries are shown sorted by their text
     */
    public CheckList(AbstractInspectorAction<Collection<E>> action, boolean selectAllButtons, boolean sorted)
    {
        super(new BorderLayout());
        this.sorted = sorted;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new CheckRenderer());
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint()) && isEnabled())
                {
                    toggle(model.getElementAt(index));
                }
            }
        });
        list.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                int index = list.getSelectedIndex();
                if (e.getKeyCode() == KeyEvent.VK_SPACE && index >= 0 && isEnabled())
                {
                    toggle(model.getElementAt(index));
                    e.consume();
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);

        if (selectAllButtons)
        {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            buttons.setBorder(new EmptyBorder(4, 0, 0, 0));
            JButton all = new JButton("Select All");
            all.addActionListener(e -> setAllShown(true));
            JButton none = new JButton("Select None");
            none.addActionListener(e -> setAllShown(false));
            buttons.add(all);
            buttons.add(none);
            add(buttons, BorderLayout.SOUTH);
        }
        setInspectorAction(action);
        showOptions();
    }

    /**
     * @return the text shown for an entry
     */
    protected String getValueString(E value)
    {
        return value == null ? "" : value.toString();
    }

    /**
     * Replaces the options by the given groups of entries.
     */
    public void setOptions(Collection<? extends Collection<E>> newOptions)
    {
        this.options = newOptions;
        showOptions();
    }

    /**
     * @return whether ticked values that are no longer offered are kept
     */
    protected boolean isKeepingHiddenValues()
    {
        return false;
    }

    /**
     * Updates the action, which sets its value here, and shows the current options.
     */
    @Override
    public void update()
    {
        if (action != null)
        {
            action.update();
        }
        showOptions();
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<Collection<E>> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<Collection<E>> getInspectorAction()
    {
        return action;
    }

    @Override
    public Collection<E> getValue()
    {
        return new ArrayList<>(checked);
    }

    @Override
    public void setValue(Collection<E> value)
    {
        checked.clear();
        if (value != null)
        {
            checked.addAll(value);
        }
        list.repaint();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
    }

    private void showOptions()
    {
        Collection<? extends Collection<E>> groups = options;
        if (groups == null && action != null)
        {
            groups = action.getCurrentOptions();
        }
        List<E> entries = new ArrayList<>();
        if (groups != null)
        {
            for (Collection<E> group : groups)
            {
                if (group != null)
                {
                    entries.addAll(group);
                }
            }
        }
        if (sorted)
        {
            entries.sort(Comparator.comparing(this::getValueString, String.CASE_INSENSITIVE_ORDER));
        }
        if (!isKeepingHiddenValues() && !entries.isEmpty())
        {
            checked.retainAll(entries);
        }

        model.clear();
        for (E entry : entries)
        {
            model.addElement(entry);
        }
    }

    private void toggle(E entry)
    {
        if (!checked.remove(entry))
        {
            checked.add(entry);
        }
        list.repaint();
        WidgetAdapter.fireAction(this);
    }

    private void setAllShown(boolean tick)
    {
        for (int i = 0; i < model.getSize(); i++)
        {
            if (tick)
            {
                checked.add(model.getElementAt(i));
            }
            else
            {
                checked.remove(model.getElementAt(i));
            }
        }
        list.repaint();
        WidgetAdapter.fireAction(this);
    }

    /**
     * Draws an entry as a check box with the entry's text.
     */
    private class CheckRenderer implements ListCellRenderer<E>
    {
        private final JCheckBox box = new JCheckBox();

        @Override
        public Component getListCellRendererComponent(JList<? extends E> source, E entry, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            String text = getValueString(entry);
            box.setText(text == null || text.isEmpty() ? " " : text);
            box.setSelected(checked.contains(entry));
            box.setEnabled(source.isEnabled());
            box.setFont(source.getFont());
            box.setOpaque(true);
            box.setBackground(isSelected ? source.getSelectionBackground() : source.getBackground());
            box.setForeground(isSelected ? source.getSelectionForeground() : source.getForeground());
            box.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder")
                    : new EmptyBorder(1, 1, 1, 1));
            box.setBorderPainted(true);
            return box;
        }
    }

    /**
     * A check list whose options act as a filter: ticked values that are not shown stay ticked.
     */
    public static class FilterableCheckList<E> extends CheckList<E>
    {
        public FilterableCheckList(AbstractInspectorAction<Collection<E>> action, boolean selectAllButtons,
                boolean sorted)
        {
            super(action, selectAllButtons, sorted);
        }

        @Override
        protected boolean isKeepingHiddenValues()
        {
            return true;
        }
    }
}
