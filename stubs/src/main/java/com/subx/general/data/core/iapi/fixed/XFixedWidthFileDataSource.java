// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.fixed;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text whose values stand in columns of fixed width: each field takes the same characters of
 * every line. Values are trimmed. A source without fields finds them from its text: a column of
 * spaces in every line ends a field.
 */
public class XFixedWidthFileDataSource extends XText2DDataSource
{
    private static final String FIELD_KEY_PREFIX = "field.";

    /**
     * Makes fixed-width text sources; registered as "fixed-width-data-source".
     */
    public static final Factory cFactory = new Factory();

    public static class Factory extends AbstractTwoDimensionalDataSourceFactory<XFixedWidthFileDataSource>
    {
        protected Factory()
        {
            super("fixed-width-data-source", true);
        }

        @Override
        public String getLabel()
        {
            return "Fixed Width Text File";
        }

        @Override
        public String getDescription()
        {
            return "Reads rows from a text file whose values stand in columns of fixed width.";
        }

        @Override
        public XFixedWidthFileDataSource create()
        {
            return new XFixedWidthFileDataSource();
        }
    }

    private final List<XFixedWidthField> fields = new ArrayList<>();

    protected XFixedWidthFileDataSource()
    {
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return cFactory;
    }

    /**
     * A new location drops fields found from the text before, so that they are found again.
     */
    @Override
    public void setURL(SubxURL url)
    {
        if (url == null || !url.equals(getURL()))
        {
            fields.clear();
        }
        super.setURL(url);
    }

    /**
     * Values at the start of a line are left out by the fields, not by skipping.
     */
    @Override
    public boolean canSkipColumns()
    {
        return false;
    }

    /**
     * @return the fields in the order of their start; found from the text when none are set
     */
    public List<XFixedWidthField> getFields()
    {
        if (fields.isEmpty() && canGetData())
        {
            try
            {
                fields.addAll(findFields(readText(null)));
            }
            catch (IOException e)
            {
                // Without text there are no fields to find.
            }
        }
        return new ArrayList<>(fields);
    }

    public void setFields(List<XFixedWidthField> newFields)
    {
        fields.clear();
        fields.addAll(newFields);
        fields.sort((a, b) -> Integer.compare(a.getStart(), b.getStart()));
    }

    /**
     * @return the fields for the text: one per run of characters between columns that hold a
     *         space (or nothing) in every line; the last field reaches the end of the longest line
     */
    private List<XFixedWidthField> findFields(String text)
    {
        List<String> lines = new ArrayList<>();
        int longest = 0;
        for (String line : text.split("\r\n|\r|\n"))
        {
            if (!line.trim().isEmpty())
            {
                lines.add(line);
                longest = Math.max(longest, line.length());
            }
        }
        List<XFixedWidthField> found = new ArrayList<>();
        if (longest == 0)
        {
            return found;
        }
        boolean[] blank = new boolean[longest];
        for (int column = 0; column < longest; column++)
        {
            blank[column] = true;
            for (String line : lines)
            {
                if (column < line.length() && line.charAt(column) != ' ')
                {
                    blank[column] = false;
                    break;
                }
            }
        }
        int start = 0;
        for (int column = 1; column < longest; column++)
        {
            // A field ends after a blank column that is followed by a character.
            if (blank[column - 1] && !blank[column])
            {
                found.add(XFixedWidthField.cFactory.create(null, null, getLocale(), start, column - start));
                start = column;
            }
        }
        found.add(XFixedWidthField.cFactory.create(null, null, getLocale(), start, longest - start));
        return found;
    }

    @Override
    protected List<List<String>> split(String text)
    {
        List<XFixedWidthField> current = getFields();
        List<List<String>> records = new ArrayList<>();
        for (String line : text.split("\r\n|\r|\n"))
        {
            if (line.trim().isEmpty())
            {
                continue;
            }
            List<String> record = new ArrayList<>();
            for (XFixedWidthField field : current)
            {
                int start = Math.min(field.getStart(), line.length());
                int end = Math.min(field.getStart() + field.getWidth(), line.length());
                record.add(line.substring(start, end).trim());
            }
            records.add(record);
        }
        return records;
    }

    @Override
    protected DataType getTypeOverride(int column)
    {
        return column < fields.size() && fields.get(column).getType() != null ? fields.get(column).getType()
            : super.getTypeOverride(column);
    }

    @Override
    protected String getLabelOverride(int column)
    {
        return column < fields.size() && fields.get(column).getLabel() != null ? fields.get(column).getLabel()
            : super.getLabelOverride(column);
    }

    /**
     * Sets the type of the field, when there is one for the column.
     */
    @Override
    public void setColumnType(int column, DataType type)
    {
        super.setColumnType(column, type);
        List<XFixedWidthField> current = getFields();
        if (column >= 0 && column < current.size())
        {
            XFixedWidthField field = current.get(column);
            current.set(column,
                XFixedWidthField.cFactory.create(field.getLabel(), type, field.getLocale(), field.getStart(), field.getWidth()));
            setFields(current);
        }
    }

    /**
     * Names the field, when there is one for the column.
     */
    @Override
    public void setColumnLabel(int column, String label)
    {
        super.setColumnLabel(column, label);
        List<XFixedWidthField> current = getFields();
        if (column >= 0 && column < current.size())
        {
            XFixedWidthField field = current.get(column);
            String name = label == null || label.isEmpty() ? null : label;
            current.set(column,
                XFixedWidthField.cFactory.create(name, field.getType(), field.getLocale(), field.getStart(), field.getWidth()));
            setFields(current);
        }
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.readConfiguration(config, context);
        fields.clear();
        for (int index = 0; config.get(FIELD_KEY_PREFIX + index + ".start") != null; index++)
        {
            String prefix = FIELD_KEY_PREFIX + index + ".";
            String type = (String)config.get(prefix + "type");
            fields.add(XFixedWidthField.cFactory.create((String)config.get(prefix + "label"),
                type == null ? null : DataType.valueOf(type), getLocale(), (Integer)config.get(prefix + "start"),
                (Integer)config.get(prefix + "width")));
        }
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.storeConfiguration(config, context);
        for (int index = 0; index < fields.size(); index++)
        {
            XFixedWidthField field = fields.get(index);
            String prefix = FIELD_KEY_PREFIX + index + ".";
            config.put(prefix + "label", field.getLabel());
            config.put(prefix + "type", field.getType() == null ? null : field.getType().name());
            config.put(prefix + "start", field.getStart());
            config.put(prefix + "width", field.getWidth());
        }
    }

    @Override
    public XFixedWidthFileDataSource copy(Object context)
    {
        return (XFixedWidthFileDataSource)super.copy(context);
    }
}
