// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A text field for a date, or a date and time. Its value is the date as a number, in the form
 * SubxDateTime converts; empty text stands for no date (null).
 */
public class DateTimeWidget extends TextField<Double>
{
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final boolean showTime;

    /**
     * @param showTime whether the time of day is shown and typed as well as the date
     */
    public DateTimeWidget(AbstractInspectorAction<Double> action, boolean showTime)
    {
        super(action, false);
        this.showTime = showTime;
        setColumns(showTime ? 16 : 10);
        setToolTipText(showTime ? DATE_TIME_PATTERN : DATE_PATTERN);
        showValue();
    }

    private DateFormat createFormat(boolean withTime)
    {
        SimpleDateFormat format = new SimpleDateFormat(withTime ? DATE_TIME_PATTERN : DATE_PATTERN);
        format.setLenient(false);
        return format;
    }

    @Override
    protected String format(Double fieldValue)
    {
        if (fieldValue == null)
        {
            return "";
        }
        return createFormat(showTime).format(new Date(SubxDateTime.convertSytalinDateToMillis(fieldValue)));
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" (when the time is shown) or "yyyy-MM-dd"; a date typed without
     * a time means midnight.
     */
    @Override
    protected Double parse(String text) throws ParseException
    {
        String trimmed = text.trim();
        if (trimmed.isEmpty())
        {
            return null;
        }
        Date date = null;
        if (showTime)
        {
            date = parseWhole(createFormat(true), trimmed);
        }
        if (date == null)
        {
            date = parseWhole(createFormat(false), trimmed);
        }
        if (date == null)
        {
            throw new ParseException(text, 0);
        }
        return SubxDateTime.convertMillisToSytalinDate(date.getTime());
    }

    private static Date parseWhole(DateFormat format, String text)
    {
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }
}
