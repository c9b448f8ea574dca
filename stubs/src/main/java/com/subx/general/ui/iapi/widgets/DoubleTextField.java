// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.SwingConstants;

/**
 * A text field for a decimal number. Empty text stands for no value (null).
 */
public class DoubleTextField extends TextField<Double>
{
    /** Numbers at least this large are shown in scientific form, when that is allowed. */
    private static final double SCIENTIFIC_ABOVE = 1e15;

    private final int fractionDigits;

    /**
     * @param initValue the value shown until the action gives one
     * @param fractionDigits the most digits shown after the decimal point
     * @param commitOnKeystroke whether every change of the text is committed at once
     */
    public DoubleTextField(double initValue, AbstractInspectorAction<Double> action, int fractionDigits,
            boolean commitOnKeystroke)
    {
        super(action, commitOnKeystroke);
        this.fractionDigits = Math.max(0, fractionDigits);
        setHorizontalAlignment(SwingConstants.RIGHT);
        if (getValue() == null)
        {
            setValue(initValue);
        }
        else
        {
            // The value came before the digits were known.
            showValue();
        }
    }

    /**
     * @return whether numbers may be typed and shown in scientific form (1.5E20)
     */
    protected boolean isAllowScientficFormat()
    {
        return true;
    }

    @Override
    protected String format(Double fieldValue)
    {
        if (fieldValue == null)
        {
            return "";
        }
        double abs = Math.abs(fieldValue);
        String pattern;
        if (isAllowScientficFormat() && abs != 0 && (abs >= SCIENTIFIC_ABOVE || abs < Math.pow(10, -fractionDigits)))
        {
            pattern = "0." + "#".repeat(Math.max(1, fractionDigits)) + "E0";
        }
        else
        {
            pattern = fractionDigits == 0 ? "0" : "0." + "#".repeat(fractionDigits);
        }
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.getDefault())).format(fieldValue);
    }

    @Override
    protected Double parse(String text) throws ParseException
    {
        String trimmed = text.trim();
        if (trimmed.isEmpty())
        {
            return null;
        }
        char decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        String plain = trimmed.replace(decimalSeparator, '.');
        boolean scientific = plain.indexOf('e') >= 0 || plain.indexOf('E') >= 0;
        if ((scientific && !isAllowScientficFormat()) || plain.endsWith("d") || plain.endsWith("D")
                || plain.endsWith("f") || plain.endsWith("F"))
        {
            throw new ParseException(text, 0);
        }
        try
        {
            return Double.valueOf(plain);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(text, 0);
        }
    }
}
