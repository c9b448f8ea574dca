// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.numberformat;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads dates and times as users type them: in the styles of the format locale (short to full)
 * or as ISO text (2024-03-31, 2024-03-31 14:05, 2024-03-31T14:05:30). The whole text must be a
 * date; anything else gives null.
 */
public class DateTimeParser
{
    private static final int[] cStyles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
    private static final String[] cIsoDateTimes = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm"};

    private final Locale locale = LocaleResolver.unassessedFormatDefault();

    /**
     * A date without time: the start of the day.
     *
     * @return the date, or null when the text is none
     */
    public Date parseDate(String text)
    {
        Date date = parse(text, dateFormats());
        if (date == null)
        {
            date = parse(text, dateTimeFormats());
        }
        if (date == null)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * A date with an optional time of day.
     *
     * @return the date and time, or null when the text is none
     */
    public Date parse(String text)
    {
        Date date = parse(text, dateTimeFormats());
        return date != null ? date : parse(text, dateFormats());
    }

    private List<DateFormat> dateFormats()
    {
        List<DateFormat> formats = new ArrayList<>();
        for (int style : cStyles)
        {
            formats.add(DateFormat.getDateInstance(style, locale));
        }
        formats.add(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT));
        return formats;
    }

    private List<DateFormat> dateTimeFormats()
    {
        List<DateFormat> formats = new ArrayList<>();
        for (int dateStyle : cStyles)
        {
            for (int timeStyle : cStyles)
            {
                formats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale));
            }
        }
        for (String pattern : cIsoDateTimes)
        {
            formats.add(new SimpleDateFormat(pattern, Locale.ROOT));
        }
        return formats;
    }

    private static Date parse(String text, List<DateFormat> formats)
    {
        if (text == null || text.isBlank())
        {
            return null;
        }
        String trimmed = text.trim();
        for (DateFormat format : formats)
        {
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length())
            {
                return date;
            }
        }
        return null;
    }
}
