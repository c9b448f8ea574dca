// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.text;

import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Text whose values are separated by delimiters, such as a CSV file. Values may be enclosed in a
 * qualifier (a doubled qualifier inside stands for itself), so that they can hold delimiters and
 * line breaks. Values outside a qualifier are trimmed; blank lines are left out.
 */
public class XDelimitedText2DDataSource extends XText2DDataSource
{
    private static final String DELIMITERS_KEY = "delimiters";
    private static final String QUALIFIER_KEY = "field-qualifier";
    private static final String COALESCE_KEY = "coalesce-consecutive-delimiters";

    /**
     * Makes delimited text sources; registered as "text-data-source".
     */
    public static final Factory cFactory = new Factory();

    public static class Factory extends AbstractTwoDimensionalDataSourceFactory<XDelimitedText2DDataSource>
    {
        protected Factory()
        {
            super("text-data-source", true);
        }

        @Override
        public String getLabel()
        {
            return "Text File";
        }

        @Override
        public String getDescription()
        {
            return "Reads rows from a text file whose values are separated by a delimiter, such as a CSV file.";
        }

        @Override
        public XDelimitedText2DDataSource create()
        {
            return new XDelimitedText2DDataSource();
        }
    }

    private String delimiters = ",";
    private char fieldQualifier = '"';
    private boolean coalesceConsecutiveDelimiters;

    protected XDelimitedText2DDataSource()
    {
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return cFactory;
    }

    /**
     * @return the characters that separate values; each one of them does
     */
    public String getDelimiters()
    {
        return delimiters;
    }

    public void setDelimiters(String delimiters)
    {
        this.delimiters = delimiters == null ? "" : delimiters;
    }

    /**
     * @return the character that encloses a value, 0 for none
     */
    public char getFieldQualifier()
    {
        return fieldQualifier;
    }

    public void setFieldQualifier(char fieldQualifier)
    {
        this.fieldQualifier = fieldQualifier;
    }

    /**
     * @return whether delimiters that follow each other count as one, instead of enclosing blank
     *         values
     */
    public boolean getCoalesceConsecutiveDelimiters()
    {
        return coalesceConsecutiveDelimiters;
    }

    public void setCoalesceConsecutiveDelimiters(boolean coalesce)
    {
        this.coalesceConsecutiveDelimiters = coalesce;
    }

    @Override
    protected List<List<String>> split(String text)
    {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean inQualifier = false;
        boolean afterDelimiter = false;
        int length = text.length();
        for (int i = 0; i <= length; i++)
        {
            char c = i < length ? text.charAt(i) : '\n';
            if (inQualifier && i < length)
            {
                if (c == fieldQualifier)
                {
                    if (i + 1 < length && text.charAt(i + 1) == fieldQualifier)
                    {
                        value.append(c);
                        i++;
                    }
                    else
                    {
                        inQualifier = false;
                    }
                }
                else
                {
                    value.append(c);
                }
            }
            else if (fieldQualifier != 0 && c == fieldQualifier && value.toString().trim().isEmpty() && !quoted)
            {
                value.setLength(0);
                quoted = true;
                inQualifier = true;
                afterDelimiter = false;
            }
            else if (delimiters.indexOf(c) >= 0 && c != '\n' && c != '\r')
            {
                boolean blank = !quoted && value.toString().trim().isEmpty();
                if (!(coalesceConsecutiveDelimiters && afterDelimiter && blank))
                {
                    record.add(quoted ? value.toString() : value.toString().trim());
                }
                value.setLength(0);
                quoted = false;
                afterDelimiter = true;
            }
            else if (c == '\n' || c == '\r')
            {
                record.add(quoted ? value.toString() : value.toString().trim());
                value.setLength(0);
                quoted = false;
                inQualifier = false;
                afterDelimiter = false;
                if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n')
                {
                    i++;
                }
                boolean blankLine = record.size() == 1 && record.get(0).isEmpty();
                if (!blankLine)
                {
                    records.add(record);
                }
                record = new ArrayList<>();
            }
            else if (!quoted)
            {
                value.append(c);
                if (!Character.isWhitespace(c))
                {
                    afterDelimiter = false;
                }
            }
        }
        return records;
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.readConfiguration(config, context);
        String storedDelimiters = (String)config.get(DELIMITERS_KEY);
        this.delimiters = storedDelimiters == null ? "," : storedDelimiters;
        String qualifier = (String)config.get(QUALIFIER_KEY);
        this.fieldQualifier = qualifier == null ? '"' : qualifier.isEmpty() ? 0 : qualifier.charAt(0);
        this.coalesceConsecutiveDelimiters = config.get(COALESCE_KEY) == Boolean.TRUE;
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.storeConfiguration(config, context);
        config.put(DELIMITERS_KEY, delimiters);
        config.put(QUALIFIER_KEY, fieldQualifier == 0 ? "" : String.valueOf(fieldQualifier));
        config.put(COALESCE_KEY, coalesceConsecutiveDelimiters);
    }

    @Override
    public XDelimitedText2DDataSource copy(Object context)
    {
        return (XDelimitedText2DDataSource)super.copy(context);
    }
}
