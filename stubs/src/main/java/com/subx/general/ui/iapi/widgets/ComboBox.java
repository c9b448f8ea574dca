// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * A combo box that chooses one of its action's current options. The action's updates set the
 * options and the selection; a choice by the user fires the action.
 */
public class ComboBox<T> extends JComboBox<T> implements IWidget<T>
{
    private AbstractInspectorAction<T> action;

    /** Whether a null entry is offered before the options. */
    private final boolean includeNull;

    /** Whether a value that is not among the options is added to the list so it can show. */
    private boolean ensureOptionPresent;

    /** Whether a value that is not among the options is replaced by the first option. */
    private boolean forceValidSelection;

    /** Whether the box shows no selection while it is disabled. */
    private boolean blankOnDisable = true;

    private Function<? super T, String> labelProvider;

    private Function<? super T, String> tooltipProvider;

    /** The value last set by the action or chosen by the user. */
    private T value;

    /** The options last read from the action. */
    private List<T> options = new ArrayList<>();

    /** True while the list or selection is changed from code, so no action is fired. */
    private boolean adjusting;

    /** True while a check of the value against the options is queued. */
    private boolean validSelectionPending;

    /** Stands for "no value was replaced" in replacedValue, where null is a value. */
    private static final Object NOTHING_REPLACED = new Object();

    /** The wrong value last replaced by the first option. */
    private Object replacedValue = NOTHING_REPLACED;

    public ComboBox(AbstractInspectorAction<T> action)
    {
        this(action, false, true, false);
    }

    public ComboBox(AbstractInspectorAction<T> action, boolean includeNull, boolean ensureOptionPresent)
    {
        this(action, includeNull, ensureOptionPresent, false);
    }

    public ComboBox(AbstractInspectorAction<T> action, boolean includeNull, boolean ensureOptionPresent,
            boolean forceValidSelection)
    {
        super(new DefaultComboBoxModel<>());
        this.includeNull = includeNull;
        this.ensureOptionPresent = ensureOptionPresent;
        this.forceValidSelection = forceValidSelection;
        setRenderer(new ValueRenderer());
        addActionListener(e -> selectionChanged());
        setInspectorAction(action);
    }

    public ComboBox<T> setEnsureOptionPresent(boolean ensureOptionPresent)
    {
        this.ensureOptionPresent = ensureOptionPresent;
        return this;
    }

    public ComboBox<T> setForceValidSelection(boolean forceValidSelection)
    {
        this.forceValidSelection = forceValidSelection;
        return this;
    }

    public void setBlankOnDisable(boolean blankOnDisable)
    {
        this.blankOnDisable = blankOnDisable;
        showValue();
    }

    /**
     * @param labelProvider gives the text shown for an option; null shows its toString()
     */
    public void setLabelProvider(Function<? super T, String> labelProvider)
    {
        this.labelProvider = labelProvider;
        repaint();
    }

    /**
     * @param tooltipProvider gives the tooltip of an option in the open list
     */
    public void setTooltipProvider(Function<? super T, String> tooltipProvider)
    {
        this.tooltipProvider = tooltipProvider;
    }

    /**
     * @return the text shown for an option (also used by the default renderer)
     */
    protected String getValueString(T option)
    {
        if (labelProvider != null)
        {
            return labelProvider.apply(option);
        }
        return option == null ? "" : option.toString();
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

    /**
     * Takes the action's current options and selects the value among them.
     */
    @Override
    public void setValue(T newValue)
    {
        value = newValue;
        readOptions();
        showValue();
        if (forceValidSelection)
        {
            scheduleValidSelection();
        }
    }

    /**
     * Checks the value against the options once the action's update has set both; the options
     * arrive before the value, so the check waits for the event thread's next turn.
     */
    private void scheduleValidSelection()
    {
        if (!validSelectionPending)
        {
            validSelectionPending = true;
            SwingUtilities.invokeLater(() -> {
                validSelectionPending = false;
                forceValidSelection();
            });
        }
    }

    /**
     * Chooses the first option when the value is not among the options, once for each wrong
     * value, so a value the action keeps refusing does not start a loop.
     */
    private void forceValidSelection()
    {
        if (options.isEmpty() || options.contains(value))
        {
            replacedValue = NOTHING_REPLACED;
            return;
        }
        if (!isEnabled() || Objects.equals(replacedValue, value))
        {
            return;
        }
        replacedValue = value;
        value = options.get(0);
        showValue();
        WidgetAdapter.fireAction(this);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        showValue();
    }

    private void readOptions()
    {
        List<T> newOptions = new ArrayList<>();
        if (action != null)
        {
            Collection<? extends T> current = action.getCurrentOptions();
            if (current != null)
            {
                newOptions.addAll(current);
            }
        }
        options = newOptions;
    }

    /**
     * Rebuilds the list from the options and the value, and selects the value.
     */
    private void showValue()
    {
        if (options == null)
        {
            // Still inside the JComboBox constructor.
            return;
        }
        List<T> items = new ArrayList<>();
        if (includeNull)
        {
            items.add(null);
        }
        items.addAll(options);
        if (value != null && ensureOptionPresent && !options.contains(value))
        {
            items.add(value);
        }

        adjusting = true;
        try
        {
            DefaultComboBoxModel<T> model = (DefaultComboBoxModel<T>) getModel();
            if (!sameItems(model, items))
            {
                model.removeAllElements();
                for (T item : items)
                {
                    model.addElement(item);
                }
            }
            boolean blank = blankOnDisable && !isEnabled();
            if (blank || (value == null && !includeNull) || (value != null && !items.contains(value)))
            {
                setSelectedIndex(-1);
            }
            else
            {
                setSelectedItem(value);
            }
        }
        finally
        {
            adjusting = false;
        }
        repaint();
    }

    private static <T> boolean sameItems(DefaultComboBoxModel<T> model, List<T> items)
    {
        if (model.getSize() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!Objects.equals(model.getElementAt(i), items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void selectionChanged()
    {
        if (adjusting || !isEnabled())
        {
            return;
        }
        T selected = (T) getSelectedItem();
        if (getSelectedIndex() < 0 && selected != null)
        {
            return;
        }
        if (!Objects.equals(selected, value))
        {
            value = selected;
            WidgetAdapter.fireAction(this);
        }
    }

    /**
     * Shows each option with the text and tooltip that the combo box gives for it.
     */
    private class ValueRenderer extends DefaultListCellRenderer
    {
        @Override
        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList<?> list, Object option, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, option, index, isSelected, cellHasFocus);
            String text = getValueString((T) option);
            setText(text == null || text.isEmpty() ? " " : text);
            setToolTipText(tooltipProvider != null && index >= 0 ? tooltipProvider.apply((T) option) : null);
            return this;
        }
    }
}
