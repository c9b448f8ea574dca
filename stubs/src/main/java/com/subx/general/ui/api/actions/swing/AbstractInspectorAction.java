// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The action behind a value widget (check box, text field, combo box, list...). It holds the value
 * the widget shows and, for choices, the options it offers; the widget follows the properties
 * "currentValue" and "currentOptions". When the user changes the value, the widget sets it with
 * setCurrentValue and then performs the action, with itself as the event's source.
 */
public abstract class AbstractInspectorAction<T> extends AbstractSubxAction
{
    public static final String CURRENT_VALUE = "currentValue";

    public static final String CURRENT_OPTIONS = "currentOptions";

    private T currentValue;

    private List<T> currentOptions;

    protected AbstractInspectorAction()
    {
    }

    protected AbstractInspectorAction(String name)
    {
        super(name);
    }

    public T getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(T value)
    {
        T old = currentValue;
        currentValue = value;
        // As with an unchanged value, an unchanged null is not sent to the widgets again (it
        // would clear what the user is typing).
        if (old != null || value != null)
            firePropertyChange(CURRENT_VALUE, old, value);
    }

    /**
     * The options a choice widget offers, or null when the value is not chosen from a list.
     */
    public List<T> getCurrentOptions()
    {
        return currentOptions;
    }

    public void setCurrentOptions(Collection<? extends T> options)
    {
        List<T> old = currentOptions;
        currentOptions = options == null ? null : new ArrayList<>(options);
        firePropertyChange(CURRENT_OPTIONS, old, currentOptions);
    }
}
