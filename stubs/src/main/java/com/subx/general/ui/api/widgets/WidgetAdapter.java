// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Action;

/**
 * Joins a widget to its inspector action. A widget calls {@link #willSetAction} and
 * {@link #didSetAction} around storing a new action, and {@link #fireAction} when the user has
 * changed its value. A widget that is being given its action's value does not fire it.
 * <p>
 * While joined, the widget follows the action: a new current value or new options set the
 * action's current value on the widget, "enabled" enables the component and "visible" shows or
 * hides it. The action's name, tooltip and icons are left to the component.
 */
public final class WidgetAdapter
{
    private static final Map<IWidget<?>, Binding<?>> bindings = Collections.synchronizedMap(new WeakHashMap<>());

    /** The widgets firing their action just now; they are not sent back the value they fired. */
    private static final Set<IWidget<?>> firing = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The widgets being given their action's value just now; what they do to show it is not the
     * user's change, so they do not fire the action then.
     */
    private static final Set<IWidget<?>> receiving = Collections.newSetFromMap(new IdentityHashMap<>());

    private WidgetAdapter()
    {
    }

    /**
     * Detaches the widget from the action it holds now.
     */
    public static <T> void willSetAction(IWidget<T> widget, AbstractInspectorAction<T> newAction)
    {
        Binding<?> binding = bindings.remove(widget);
        if (binding != null)
        {
            binding.detach();
        }
    }

    /**
     * Joins the widget to its new action. The widget takes the action's enabled state, and its
     * current value when the action already holds one.
     */
    public static <T> void didSetAction(IWidget<T> widget, AbstractInspectorAction<T> action)
    {
        if (action == null)
        {
            return;
        }
        Binding<T> binding = new Binding<>(widget, action);
        bindings.put(widget, binding);
        action.addPropertyChangeListener(binding);

        Component component = componentOf(widget);
        if (component != null)
        {
            component.setEnabled(action.isEnabled());
        }
        T value = action.getCurrentValue();
        if (value != null)
        {
            giveValue(widget, value);
        }
    }

    /**
     * Sets the value on the widget; the widget does not fire its action meanwhile.
     */
    private static <T> void giveValue(IWidget<T> widget, T value)
    {
        boolean added;
        synchronized (receiving)
        {
            added = receiving.add(widget);
        }
        try
        {
            widget.setValue(value);
        }
        finally
        {
            if (added)
            {
                synchronized (receiving)
                {
                    receiving.remove(widget);
                }
            }
        }
    }

    /**
     * Sets the widget's value as the action's current value and performs the action, with the
     * widget as the event's source. The outermost updatable panel around the widget is then
     * updated (later, on the event dispatch thread), so everything that depends on the value
     * follows.
     */
    public static <T> void fireAction(IWidget<T> widget)
    {
        AbstractInspectorAction<T> action = widget.getInspectorAction();
        if (action == null)
        {
            return;
        }
        synchronized (receiving)
        {
            if (receiving.contains(widget))
            {
                // Being given the action's value: not a change by the user.
                return;
            }
        }
        synchronized (firing)
        {
            if (!firing.add(widget))
            {
                // Already firing: the action's work changed the widget again.
                return;
            }
        }
        try
        {
            action.setCurrentValue(widget.getValue());
            Object command = action.getValue(Action.ACTION_COMMAND_KEY);
            action.actionPerformed(new ActionEvent(widget, ActionEvent.ACTION_PERFORMED,
                    command instanceof String ? (String) command : null));
        }
        finally
        {
            synchronized (firing)
            {
                firing.remove(widget);
            }
        }
        updatePanelsAround(widget);
    }

    private static void updatePanelsAround(IWidget<?> widget)
    {
        if (widget instanceof Component)
        {
            UpdatablePanel outermost = widget instanceof UpdatablePanel ? (UpdatablePanel) widget : null;
            for (Container parent = ((Component) widget).getParent(); parent != null; parent = parent.getParent())
            {
                if (parent instanceof UpdatablePanel)
                {
                    outermost = (UpdatablePanel) parent;
                }
            }
            if (outermost != null)
            {
                outermost.updateLater();
            }
        }
    }

    /**
     * @return the component that shows the widget, or null
     */
    private static Component componentOf(IWidget<?> widget)
    {
        if (widget instanceof Component)
        {
            return (Component) widget;
        }
        if (widget instanceof ComponentWidget)
        {
            return ((ComponentWidget) widget).getComponent();
        }
        return null;
    }

    private static boolean isFiring(IWidget<?> widget)
    {
        synchronized (firing)
        {
            return firing.contains(widget);
        }
    }

    /**
     * Listens to one action for one widget. The widget is held weakly, so an action that lives
     * longer than its widget does not keep it.
     */
    private static final class Binding<T> implements PropertyChangeListener
    {
        private final WeakReference<IWidget<T>> widget;

        private final AbstractInspectorAction<T> action;

        Binding(IWidget<T> widget, AbstractInspectorAction<T> action)
        {
            this.widget = new WeakReference<>(widget);
            this.action = action;
        }

        void detach()
        {
            action.removePropertyChangeListener(this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            IWidget<T> target = widget.get();
            if (target == null)
            {
                detach();
                return;
            }
            String name = evt.getPropertyName();
            if (AbstractInspectorAction.CURRENT_VALUE.equals(name)
                    || AbstractInspectorAction.CURRENT_OPTIONS.equals(name))
            {
                if (!isFiring(target))
                {
                    giveValue(target, action.getCurrentValue());
                }
            }
            else if ("enabled".equals(name))
            {
                Component component = componentOf(target);
                if (component != null)
                {
                    component.setEnabled(action.isEnabled());
                }
            }
            else if (AbstractSubxAction.VISIBLE.equals(name))
            {
                Component component = componentOf(target);
                if (component != null)
                {
                    component.setVisible(action.isVisible());
                }
            }
        }
    }
}
