// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Shared set-up of the button widgets.
 */
final class WidgetButtons
{
    private WidgetButtons()
    {
    }

    /**
     * Lets the button follow the action's name, tooltip, icon and enabled state, as
     * AbstractButton.setAction does, while a click runs the widget's own code (which fires the
     * action through the widget adapter) instead of performing the action directly.
     */
    static void takePropertiesFrom(AbstractButton button, Action action, Runnable onClick)
    {
        button.setAction(action == null ? null : new ClickAction(action, onClick));
    }

    /**
     * Shows the properties of an action and runs other code when performed.
     */
    private static final class ClickAction implements Action
    {
        private final Action shown;

        private final Runnable onClick;

        ClickAction(Action shown, Runnable onClick)
        {
            this.shown = shown;
            this.onClick = onClick;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            onClick.run();
        }

        @Override
        public Object getValue(String key)
        {
            return shown.getValue(key);
        }

        @Override
        public void putValue(String key, Object value)
        {
            shown.putValue(key, value);
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            shown.setEnabled(enabled);
        }

        @Override
        public boolean isEnabled()
        {
            return shown.isEnabled();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            shown.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            shown.removePropertyChangeListener(listener);
        }
    }
}
