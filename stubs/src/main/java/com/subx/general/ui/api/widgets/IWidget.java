// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.awt.Component;

/**
 * A component that shows and edits one value of type T through an inspector action: the action's
 * updates set the value on the widget ({@link #setValue}), and the widget fires the action when
 * the user changes it ({@link WidgetAdapter#fireAction}); the action then reads
 * {@link #getValue}.
 */
public interface IWidget<T>
{
    void setInspectorAction(AbstractInspectorAction<T> action);

    AbstractInspectorAction<T> getInspectorAction();

    T getValue();

    void setValue(T value);

    /**
     * Helpers for components that are not widgets themselves.
     */
    final class Utilities
    {
        private Utilities()
        {
        }

        /**
         * @return the component itself when it is a widget, otherwise a widget that edits the
         *         component's text (text components, combo boxes, labels and buttons)
         * @throws IllegalArgumentException for a component whose value cannot be adapted
         */
        @SuppressWarnings("unchecked")
        public static <T> IWidget<T> getAsWidget(Component component)
        {
            if (component instanceof IWidget)
            {
                return (IWidget<T>) component;
            }
            return (IWidget<T>) new ComponentWidget(component);
        }
    }
}
