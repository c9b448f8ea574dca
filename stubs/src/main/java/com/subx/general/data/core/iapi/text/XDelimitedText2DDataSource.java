// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.text;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A text file (or other URL) of rows whose values are separated by delimiters, such as a CSV
 * file. Values may be enclosed in a qualifier (a doubled qualifier inside stands for itself), so
 * that they can hold delimiters and line breaks. Read as UTF-8.
 */
public class XDelimitedText2DDataSource implements ITwoDimensionalDataSource
{
    private static final String URL_KEY = "url";
    private static final String DELIMITERS_KEY = "delimiters";
    private static final String QUALIFIER_KEY = "field-qualifier";
    private static final String HEADERS_KEY = "first-row-headers";
    private static final String SKIP_ROWS_KEY = "skip-rows";
    private static final String REPEAT_KEY = "blank-values-repeat-previous";

    /**
     * Makes delimited text sources; registered as "delimited-text-data-source".
     */
    public static final Factory cFactory = new Factory();

    public static class Factory extends AbstractTwoDimensionalDataSourceFactory<XDelimitedText2DDataSource>
    {
        protected Factory()
        {
            super("delimited-text-data-source", true);
        }

        @Override
        public String getLabel()
        {
            return "Delimited Text File";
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

    private URL url;
    private String delimiters = ",";
    private char fieldQualifier = '"';
    private boolean firstRowIsHeaders = true;
    private int skipRows;
    private boolean blankValuesRepeatPrevious;

    protected XDelimitedText2DDataSource()
    {
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return cFactory;
    }

    public URL getURL()
    {
        return url;
    }

    public void setURL(URL url)
    {
        this.url = url;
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
     * @return whether the first row read holds the column names
     */
    public boolean getFirstRowIsHeaders()
    {
        return firstRowIsHeaders;
    }

    public void setFirstRowIsHeaders(boolean firstRowIsHeaders)
    {
        this.firstRowIsHeaders = firstRowIsHeaders;
    }

    /**
     * @return the number of lines skipped at the start of the file
     */
    public int getSkipRows()
    {
        return skipRows;
    }

    public void setSkipRows(int skipRows)
    {
        this.skipRows = Math.max(0, skipRows);
    }

    /**
     * Sets whether a blank value takes the value above it in the same column.
     */
    public void setBlankValuesRepeatPrevious(boolean repeat)
    {
        this.blankValuesRepeatPrevious = repeat;
    }

    @Override
    public boolean canGetData()
    {
        return url != null;
    }

    /**
     * Reads and parses the file. Columns without a header are named "Column N" (from 1). A
     * column's type is the narrowest that all its non-blank values fit: Integer, Double, Boolean
     * (true/false), Date (yyyy-MM-dd), DateTime (yyyy-MM-dd HH:mm[:ss] or with T), else String.
     * Blank values are null (or repeat the value above, when set so).
     */
    @Override
    public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException
    {
        if (url == null)
        {
            throw new TwoDimensionalDataSourceException("No file has been chosen for the text data source.");
        }
        List<List<String>> records;
        try
        {
            records = parse(readText());
        }
        catch (IOException e)
        {
            throw new TwoDimensionalDataSourceException("The file " + url + " could not be read: " + e.getMessage(), e);
        }

        List<String> headers = firstRowIsHeaders && !records.isEmpty() ? records.remove(0) : List.of();
        int columns = headers.size();
        for (List<String> record : records)
        {
            columns = Math.max(columns, record.size());
        }

        List<String[]> texts = new ArrayList<>();
        String[] previous = new String[columns];
        for (List<String> record : records)
        {
            String[] row = new String[columns];
            for (int i = 0; i < columns; i++)
            {
                String value = i < record.size() ? record.get(i) : null;
                if (value == null || value.isEmpty())
                {
                    value = blankValuesRepeatPrevious ? previous[i] : null;
                }
                row[i] = value;
            }
            previous = row;
            texts.add(row);
        }

        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < columns; i++)
        {
            String header = i < headers.size() ? headers.get(i) : null;
            names.add(header == null || header.isEmpty() ? "Column " + (i + 1) : header);
            types.add(typeOf(texts, i));
        }
        List<Object[]> rows = new ArrayList<>();
        for (String[] text : texts)
        {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++)
            {
                row[i] = text[i] == null ? null : convert(text[i], types.get(i));
            }
            rows.add(row);
        }
        return new TwoDimensionalData(names, types, rows);
    }

    /**
     * @return the columns of the file, empty when it cannot be read
     */
    @Override
    public IField[] getDescription()
    {
        if (!canGetData())
        {
            return new IField[0];
        }
        try
        {
            return ((TwoDimensionalData)getData(null)).getFields();
        }
        catch (TwoDimensionalDataSourceException e)
        {
            return new IField[0];
        }
    }

    /**
     * @return the text after the skipped lines, without a byte order mark
     */
    private String readText() throws IOException
    {
        try (InputStream stream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
        {
            for (int i = 0; i < skipRows; i++)
            {
                if (reader.readLine() == null)
                {
                    return "";
                }
            }
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0)
            {
                text.append(buffer, 0, read);
            }
            if (text.length() > 0 && text.charAt(0) == '\uFEFF')
            {
                text.deleteCharAt(0);
            }
            return text.toString();
        }
    }

    /**
     * Splits the text into records of values. Values outside a qualifier are trimmed; blank
     * lines are left out.
     */
    private List<List<String>> parse(String text)
    {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean inQualifier = false;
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
            }
            else if (delimiters.indexOf(c) >= 0 || c == '\n' || c == '\r')
            {
                record.add(quoted ? value.toString() : value.toString().trim());
                value.setLength(0);
                quoted = false;
                inQualifier = false;
                if (c == '\n' || c == '\r')
                {
                    if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n')
                    {
                        i++;
                    }
                    boolean blank = record.size() == 1 && record.get(0).isEmpty();
                    if (!blank)
                    {
                        records.add(record);
                    }
                    record = new ArrayList<>();
                }
            }
            else if (!quoted)
            {
                value.append(c);
            }
        }
        return records;
    }

    private static DataType typeOf(List<String[]> rows, int column)
    {
        boolean any = false;
        boolean integer = true;
        boolean number = true;
        boolean bool = true;
        boolean date = true;
        boolean dateTime = true;
        for (String[] row : rows)
        {
            String value = row[column];
            if (value == null)
            {
                continue;
            }
            any = true;
            integer &= parses(() -> Integer.parseInt(value));
            number &= parses(() -> Double.parseDouble(value));
            bool &= value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
            date &= parses(() -> LocalDate.parse(value));
            dateTime &= parses(() -> parseDateTime(value));
        }
        if (!any)
        {
            return DataType.String;
        }
        return integer ? DataType.Integer : number ? DataType.Double : bool ? DataType.Boolean
            : date ? DataType.Date : dateTime ? DataType.DateTime : DataType.String;
    }

    private static boolean parses(Runnable parse)
    {
        try
        {
            parse.run();
            return true;
        }
        catch (NumberFormatException | DateTimeParseException e)
        {
            return false;
        }
    }

    private static LocalDateTime parseDateTime(String value)
    {
        String iso = value.length() > 10 && value.charAt(10) == ' '
            ? value.substring(0, 10) + 'T' + value.substring(11)
            : value;
        return LocalDateTime.parse(iso);
    }

    private static Object convert(String value, DataType type)
    {
        switch (type)
        {
            case Integer:
                return Integer.valueOf(value);
            case Double:
                return Double.valueOf(value);
            case Boolean:
                return Boolean.valueOf(value);
            case Date:
                return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
            case DateTime:
                return Date.from(parseDateTime(value).atZone(ZoneId.systemDefault()).toInstant());
            default:
                return value;
        }
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        String location = (String)config.get(URL_KEY);
        try
        {
            this.url = location == null ? null : URI.create(location).toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            this.url = null;
        }
        String storedDelimiters = (String)config.get(DELIMITERS_KEY);
        this.delimiters = storedDelimiters == null ? "," : storedDelimiters;
        String qualifier = (String)config.get(QUALIFIER_KEY);
        this.fieldQualifier = qualifier == null ? '"' : qualifier.isEmpty() ? 0 : qualifier.charAt(0);
        this.firstRowIsHeaders = config.get(HEADERS_KEY) != Boolean.FALSE;
        Integer skip = (Integer)config.get(SKIP_ROWS_KEY);
        this.skipRows = skip == null ? 0 : skip;
        this.blankValuesRepeatPrevious = config.get(REPEAT_KEY) == Boolean.TRUE;
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        config.put(URL_KEY, url == null ? null : url.toString());
        config.put(DELIMITERS_KEY, delimiters);
        config.put(QUALIFIER_KEY, fieldQualifier == 0 ? "" : String.valueOf(fieldQualifier));
        config.put(HEADERS_KEY, firstRowIsHeaders);
        config.put(SKIP_ROWS_KEY, skipRows);
        config.put(REPEAT_KEY, blankValuesRepeatPrevious);
    }

    @Override
    public XDelimitedText2DDataSource copy(Object context)
    {
        XDelimitedText2DDataSource copy = cFactory.create();
        copy.url = url;
        copy.delimiters = delimiters;
        copy.fieldQualifier = fieldQualifier;
        copy.firstRowIsHeaders = firstRowIsHeaders;
        copy.skipRows = skipRows;
        copy.blankValuesRepeatPrevious = blankValuesRepeatPrevious;
        return copy;
    }
}
