// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.text.ParseException;

import javax.swing.SwingConstants;

/**
 * A text field for a whole number. Empty text stands for the default value (none unless
 * {@link #defaultValue} sets one).
 */
public class IntegerTextField extends TextField<Integer>
{
    private Integer defaultValue;

    /**
     * @param initValue the value shown until the action gives one
     * @param columns the width of the field in characters; 0 lets the layout decide
     * @param commitOnKeystroke whether every change of the text is committed at once
     */
    public IntegerTextField(int initValue, AbstractInspectorAction<Integer> action, int columns,
            boolean commitOnKeystroke)
    {
        super(action, commitOnKeystroke);
        setColumns(columns);
        setHorizontalAlignment(SwingConstants.RIGHT);
        if (getValue() == null)
        {
            setValue(initValue);
        }
    }

    /**
     * @return this field, now reading empty text as the given value
     */
    public IntegerTextField defaultValue(int value)
    {
        this.defaultValue = value;
        return this;
    }

    @Override
    protected Integer parse(String text) throws ParseException
    {
        String trimmed = text.trim();
        if (trimmed.isEmpty())
        {
            return defaultValue;
        }
        try
        {
            return Integer.valueOf(trimmed);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(text, 0);
        }
    }
}
