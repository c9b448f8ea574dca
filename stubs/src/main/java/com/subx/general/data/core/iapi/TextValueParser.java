// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi;

import com.subx.general.data.core.api.DataType;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads values from text, as the text and XML sources do. Without a locale numbers are read in
 * Java's form and dates in ISO form (yyyy-MM-dd, yyyy-MM-dd HH:mm[:ss] or with T); with a locale,
 * numbers are read in the locale's form, and dates in its short or medium form as well.
 */
public class TextValueParser
{
    private static final DataType[] NARROWEST_FIRST =
        {DataType.Integer, DataType.Double, DataType.Boolean, DataType.Date, DataType.DateTime};

    private final Locale locale;

    /**
     * @param locale the locale values are written in, or null
     */
    public TextValueParser(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * @return the narrowest type all the non-null texts fit: Integer, Double, Boolean, Date,
     *         DateTime, else String (also when all are null)
     */
    public DataType typeOf(List<String> texts)
    {
        boolean[] fits = {true, true, true, true, true};
        boolean any = false;
        for (String text : texts)
        {
            if (text == null)
            {
                continue;
            }
            any = true;
            for (int i = 0; i < NARROWEST_FIRST.length; i++)
            {
                fits[i] = fits[i] && parse(text, NARROWEST_FIRST[i]) != null;
            }
        }
        if (any)
        {
            for (int i = 0; i < NARROWEST_FIRST.length; i++)
            {
                if (fits[i])
                {
                    return NARROWEST_FIRST[i];
                }
            }
        }
        return DataType.String;
    }

    /**
     * @return the text read as the type, or null when it does not fit: Integer, Double, Boolean
     *         (true/false), java.util.Date for Date and DateTime, or the text itself for String
     */
    public Object parse(String value, DataType type)
    {
        String text = value.trim();
        switch (type)
        {
            case Integer:
            {
                Number number = parseNumber(text);
                if (number instanceof Long && (Long)number >= java.lang.Integer.MIN_VALUE
                    && (Long)number <= java.lang.Integer.MAX_VALUE)
                {
                    return number.intValue();
                }
                return null;
            }
            case Double:
            {
                Number number = parseNumber(text);
                return number == null ? null : number.doubleValue();
            }
            case Boolean:
                return text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
            case Date:
                return parseDate(text, false);
            case DateTime:
                return parseDate(text, true);
            default:
                return value;
        }
    }

    /**
     * @return a Long for a whole number, a Double otherwise, or null
     */
    private Number parseNumber(String text)
    {
        if (text.isEmpty())
        {
            return null;
        }
        if (locale == null)
        {
            try
            {
                return Long.parseLong(text);
            }
            catch (NumberFormatException e)
            {
                try
                {
                    double number = java.lang.Double.parseDouble(text);
                    return java.lang.Double.isNaN(number) || java.lang.Double.isInfinite(number) ? null : number;
                }
                catch (NumberFormatException e2)
                {
                    return null;
                }
            }
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(text, position);
        if (number == null || position.getIndex() != text.length())
        {
            return null;
        }
        return number instanceof Long ? number : (Number)number.doubleValue();
    }

    private Date parseDate(String text, boolean withTime)
    {
        try
        {
            if (withTime)
            {
                String iso = text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) + 'T' + text.substring(11) : text;
                return Date.from(LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant());
            }
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        catch (DateTimeParseException e)
        {
            if (locale == null)
            {
                return null;
            }
        }
        for (int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM})
        {
            DateFormat format = withTime ? DateFormat.getDateTimeInstance(style, style, locale)
                : DateFormat.getDateInstance(style, locale);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length())
            {
                return date;
            }
        }
        return null;
    }
}
