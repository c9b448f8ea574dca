// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.fixed;

import com.subx.general.data.core.api.DataType;

import java.util.Locale;

/**
 * A column of fixed-width text: the characters from start (counted from 0) to start + width of
 * each line, with an optional name and type. Fields do not change; a changed field is a new one.
 */
public final class XFixedWidthField
{
    public static final Factory cFactory = new Factory();

    public static final class Factory
    {
        private Factory()
        {
        }

        /**
         * @param label the column name, or null to take it from the header row or number it
         * @param type the column type, or null to find it from the values
         * @param locale the locale the values are written in, or null
         */
        public XFixedWidthField create(String label, DataType type, Locale locale, int start, int width)
        {
            if (start < 0 || width < 1)
            {
                throw new IllegalArgumentException("A field needs a start of 0 or more and a width of 1 or more");
            }
            return new XFixedWidthField(label, type, locale, start, width);
        }
    }

    private final String label;
    private final DataType type;
    private final Locale locale;
    private final int start;
    private final int width;

    private XFixedWidthField(String label, DataType type, Locale locale, int start, int width)
    {
        this.label = label;
        this.type = type;
        this.locale = locale;
        this.start = start;
        this.width = width;
    }

    public String getLabel()
    {
        return label;
    }

    public DataType getType()
    {
        return type;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public int getStart()
    {
        return start;
    }

    public int getWidth()
    {
        return width;
    }

    @Override
    public String toString()
    {
        return (label == null ? "" : label) + "[" + start + ", " + width + "]";
    }
}
