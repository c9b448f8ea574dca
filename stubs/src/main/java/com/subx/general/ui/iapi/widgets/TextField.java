// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that edits its action's value. The typed text is committed (parsed and the action
 * fired) on Enter and when the field loses the focus, and also on every keystroke when the field
 * is made so. Text that does not parse is replaced by the last value on Enter or focus loss.
 * <p>
 * The field listens to its own focus; a caller that removes it as focus listener keeps commits on
 * Enter (and keystrokes) only.
 */
public class TextField<T> extends JTextField implements IWidget<T>, FocusListener
{
    private AbstractInspectorAction<T> action;

    /** Whether every change of the text is committed at once. */
    private final boolean commitOnKeystroke;

    /** Whether the field shows no text while it is disabled. */
    private boolean blankOnDisable = true;

    /** The value last set by the action or committed from the text. */
    private T value;

    /** True while the text is set from the value, so the change is not committed. */
    private boolean showingValue;

    /** True while a keystroke is committed; the document cannot be changed then. */
    private boolean committingKeystroke;

    public TextField(AbstractInspectorAction<T> action)
    {
        this(action, false);
    }

    public TextField(AbstractInspectorAction<T> action, boolean commitOnKeystroke)
    {
        this.commitOnKeystroke = commitOnKeystroke;
        addFocusListener(this);
        // A JTextField takes Enter only while it has an action listener; fireActionPerformed
        // commits the text before any listener runs.
        addActionListener(e -> {
        });
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                textEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                textEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        setInspectorAction(action);
    }

    public void setBlankOnDisable(boolean blankOnDisable)
    {
        this.blankOnDisable = blankOnDisable;
        showValue();
    }

    /**
     * @return the value the text stands for
     * @throws ParseException if the text is not a valid value
     */
    @SuppressWarnings("unchecked")
    protected T parse(String text) throws ParseException
    {
        return (T) text;
    }

    /**
     * @return the text that shows the value
     */
    protected String format(T fieldValue)
    {
        return fieldValue == null ? "" : fieldValue.toString();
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
        if (committingKeystroke)
        {
            return;
        }
        T shown;
        try
        {
            shown = parse(getText());
        }
        catch (ParseException e)
        {
            shown = null;
        }
        if (!Objects.equals(shown, newValue) || (blankOnDisable && !isEnabled()) || getText().isEmpty())
        {
            showValue();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        boolean changed = enabled != isEnabled();
        super.setEnabled(enabled);
        if (changed && blankOnDisable)
        {
            showValue();
        }
    }

    /**
     * Shows the held value, or nothing while disabled when the field blanks on disable.
     */
    protected void showValue()
    {
        if (committingKeystroke)
        {
            return;
        }
        String text = blankOnDisable && !isEnabled() ? "" : format(value);
        if (!Objects.equals(text, getText()))
        {
            showingValue = true;
            try
            {
                setText(text);
            }
            finally
            {
                showingValue = false;
            }
        }
    }

    /**
     * Parses the text and fires the action when it gives a new value.
     *
     * @param revertInvalid whether text that does not parse is replaced by the held value
     */
    protected void commit(boolean revertInvalid)
    {
        if (!isEnabled() || !isEditable())
        {
            return;
        }
        T parsed;
        try
        {
            parsed = parse(getText());
        }
        catch (ParseException e)
        {
            if (revertInvalid)
            {
                showValue();
            }
            return;
        }
        if (!Objects.equals(parsed, value))
        {
            value = parsed;
            WidgetAdapter.fireAction(this);
        }
    }

    private void textEdited()
    {
        if (showingValue || !commitOnKeystroke)
        {
            return;
        }
        committingKeystroke = true;
        try
        {
            commit(false);
        }
        finally
        {
            committingKeystroke = false;
        }
    }

    @Override
    protected void fireActionPerformed()
    {
        commit(true);
        super.fireActionPerformed();
    }

    @Override
    public void focusGained(FocusEvent e)
    {
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        if (!e.isTemporary())
        {
            commit(true);
        }
    }
}
