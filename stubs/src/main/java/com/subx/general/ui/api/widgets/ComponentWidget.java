// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Makes a plain Swing component a widget for its text (IWidget.Utilities.getAsWidget): a text
 * component commits its text on Enter (text fields) and when it loses the focus, a combo box when
 * an item is chosen; labels and buttons only show the value. The listeners it adds to the
 * component keep it as long as the component lives.
 */
final class ComponentWidget implements IWidget<String>
{
    private final Component component;

    private AbstractInspectorAction<String> action;

    /** The value last set by the action or committed. */
    private String value;

    ComponentWidget(Component component)
    {
        if (!(component instanceof JTextComponent || component instanceof JComboBox
                || component instanceof JLabel || component instanceof AbstractButton))
        {
            throw new IllegalArgumentException("Cannot edit a value with " + component.getClass().getName());
        }
        this.component = component;

        if (component instanceof JTextField)
        {
            ((JTextField) component).addActionListener(e -> commit());
        }
        if (component instanceof JTextComponent)
        {
            component.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    if (!e.isTemporary())
                    {
                        commit();
                    }
                }
            });
        }
        if (component instanceof JComboBox)
        {
            ((JComboBox<?>) component).addActionListener(e -> commit());
        }
    }

    Component getComponent()
    {
        return component;
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<String> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<String> getInspectorAction()
    {
        return action;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public void setValue(String newValue)
    {
        value = newValue;
        String text = newValue == null ? "" : newValue;
        if (!Objects.equals(text, readText()))
        {
            writeText(text);
        }
    }

    private void commit()
    {
        String text = readText();
        if (!component.isEnabled() || Objects.equals(text, value == null ? "" : value))
        {
            return;
        }
        value = text;
        WidgetAdapter.fireAction(this);
    }

    private String readText()
    {
        if (component instanceof JTextComponent)
        {
            return ((JTextComponent) component).getText();
        }
        if (component instanceof JComboBox)
        {
            Object item = ((JComboBox<?>) component).getSelectedItem();
            return item == null ? "" : item.toString();
        }
        if (component instanceof JLabel)
        {
            return ((JLabel) component).getText();
        }
        return ((AbstractButton) component).getText();
    }

    private void writeText(String text)
    {
        if (component instanceof JTextComponent)
        {
            ((JTextComponent) component).setText(text);
        }
        else if (component instanceof JComboBox)
        {
            ((JComboBox<?>) component).setSelectedItem(text);
        }
        else if (component instanceof JLabel)
        {
            ((JLabel) component).setText(text);
        }
        else
        {
            ((AbstractButton) component).setText(text);
        }
    }
}
