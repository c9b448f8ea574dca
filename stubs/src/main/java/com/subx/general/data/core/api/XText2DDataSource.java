// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.TextValueParser;
import com.subx.general.data.core.iapi.TwoDimensionalData;
import com.subx.general.data.core.iapi.UrlHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A source of rows read from text: a file or other URL, or text given to it. The text is read in
 * a character set; lines at its start can be skipped, and so can values at the start of each row.
 * The first row read may hold the column names. A column's type is the narrowest that all its
 * non-blank values fit (Integer, Double, Boolean, Date, DateTime, else String) unless the user set
 * one; numbers and dates are read in the source's locale when it has one. Subclasses split the
 * text into rows of values.
 */
public abstract class XText2DDataSource implements ITwoDimensionalDataSource
{
    private static final String URL_KEY = "url";
    private static final String CHARSET_KEY = "charset";
    private static final String HEADERS_KEY = "first-row-headers";
    private static final String SKIP_ROWS_KEY = "skip-rows";
    private static final String SKIP_COLUMNS_KEY = "skip-columns";
    private static final String LOCALE_KEY = "locale";
    private static final String REPEAT_KEY = "blank-values-repeat-previous";
    private static final String TYPE_KEY_PREFIX = "column-type.";
    private static final String LABEL_KEY_PREFIX = "column-label.";

    private SubxURL url;
    private Charset charset = StandardCharsets.UTF_8;
    private int skipRows;
    private int skipColumns;
    private boolean firstRowIsHeaders = true;
    private Locale locale;
    private boolean blankValuesRepeatPrevious;
    private final Map<Integer, DataType> columnTypes = new TreeMap<>();
    private final Map<Integer, String> columnLabels = new TreeMap<>();
    /**
     * The types found in the data last read, before the user's types were applied.
     */
    private List<DataType> detectedTypes = List.of();
    /**
     * The rows last read for a preview, with the text and the settings they were read from.
     */
    private ITwoDimensionalData previewData;
    private String previewText;
    private XTwoDimensionalDataSourceConfiguration previewConfiguration;

    protected XText2DDataSource()
    {
    }

    /**
     * @return the character sets offered for text sources: the common ones this Java supports,
     *         and the platform's default
     */
    public static Collection<Charset> getSupportedCharsets()
    {
        Set<Charset> charsets = new LinkedHashSet<>();
        for (String name : new String[] {"UTF-8", "UTF-16", "UTF-16LE", "UTF-16BE", "ISO-8859-1", "windows-1252",
            "US-ASCII", "ISO-8859-15", "x-MacRoman"})
        {
            if (Charset.isSupported(name))
            {
                charsets.add(Charset.forName(name));
            }
        }
        charsets.add(Charset.defaultCharset());
        return new ArrayList<>(charsets);
    }

    public SubxURL getURL()
    {
        return url;
    }

    public void setURL(SubxURL url)
    {
        this.url = url;
    }

    public void setURL(URL url)
    {
        setURL(url == null ? null : new SubxURL(url.toString()));
    }

    public Charset getCharset()
    {
        return charset;
    }

    /**
     * @param charset the character set of the text; null for UTF-8
     */
    public void setCharset(Charset charset)
    {
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    /**
     * @return the number of lines skipped at the start of the text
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
     * @return the number of values skipped at the start of each row
     */
    public int getSkipColumns()
    {
        return skipColumns;
    }

    public void setSkipColumns(int skipColumns)
    {
        this.skipColumns = Math.max(0, skipColumns);
    }

    public boolean canSkipRows()
    {
        return true;
    }

    public boolean canSkipColumns()
    {
        return true;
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
     * @return the locale numbers and dates are written in, or null for plain Java and ISO forms
     */
    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * @return whether a blank value takes the value above it in the same column
     */
    public boolean isBlankValuesRepeatPrevious()
    {
        return blankValuesRepeatPrevious;
    }

    public void setBlankValuesRepeatPrevious(boolean repeat)
    {
        this.blankValuesRepeatPrevious = repeat;
    }

    /**
     * @return the type the user set for the column (counted after skipped columns, from 0), or
     *         else the type found when the data was last read; String before it was read
     */
    public DataType getColumnType(int column)
    {
        DataType type = columnTypes.get(column);
        if (type != null)
        {
            return type;
        }
        return column >= 0 && column < detectedTypes.size() ? detectedTypes.get(column) : DataType.String;
    }

    /**
     * Sets the type of a column's values; null goes back to the type found in the data.
     */
    public void setColumnType(int column, DataType type)
    {
        if (type == null)
        {
            columnTypes.remove(column);
        }
        else
        {
            columnTypes.put(column, type);
        }
    }

    /**
     * @return the name the user gave the column, or null
     */
    public String getColumnLabel(int column)
    {
        return columnLabels.get(column);
    }

    /**
     * Names a column; null or an empty name goes back to the name in the data.
     */
    public void setColumnLabel(int column, String label)
    {
        if (label == null || label.isEmpty())
        {
            columnLabels.remove(column);
        }
        else
        {
            columnLabels.put(column, label);
        }
    }

    /**
     * @return whether there is text to show in a preview
     */
    public boolean hasPreviewData()
    {
        return canGetData();
    }

    /**
     * @return whether there is a location to read; a file must exist and not be empty
     */
    @Override
    public boolean canGetData()
    {
        if (url == null)
        {
            return false;
        }
        try
        {
            URL location = url.toURL();
            if ("file".equalsIgnoreCase(location.getProtocol()))
            {
                File file = new File(location.toURI());
                return file.isFile() && file.length() > 0;
            }
        }
        catch (MalformedURLException | URISyntaxException | IllegalArgumentException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Reads the text and makes rows of it. Columns without a name are named "Column N" (from 1);
     * a value that does not fit the column's type is null, and so is a blank value (unless blank
     * values repeat the value above).
     */
    @Override
    public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException
    {
        return toData(split(skipLines(readTextForData(context))));
    }

    /**
     * @return the rows last read while the text and the settings are unchanged (a preview keeps
     *         its state, such as the selected columns, until something is changed), else newly
     *         read rows
     */
    @Override
    public synchronized ITwoDimensionalData getPreviewData() throws TwoDimensionalDataSourceException
    {
        String text = readTextForData(null);
        XTwoDimensionalDataSourceConfiguration configuration = XTwoDimensionalDataSourceConfiguration.create();
        storeConfiguration(configuration, null);
        if (previewData == null || !text.equals(previewText) || !configuration.equals(previewConfiguration))
        {
            previewData = toData(split(skipLines(text)));
            previewText = text;
            previewConfiguration = configuration;
        }
        return previewData;
    }

    private String readTextForData(IAuthInfoContext context) throws TwoDimensionalDataSourceException
    {
        try
        {
            return readText(context);
        }
        catch (IOException e)
        {
            throw new TwoDimensionalDataSourceException("The text of " + (url == null ? "the source" : url)
                + " could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * @return the columns of the text, empty when it cannot be read
     */
    @Override
    public IField[] getDescription()
    {
        return TwoDimensionalData.getFields(this);
    }

    /**
     * @return the whole text of the URL in the source's character set, without a byte order mark
     */
    protected String readText(IAuthInfoContext context) throws IOException
    {
        if (url == null)
        {
            throw new IOException("No file has been chosen.");
        }
        try (InputStream stream = UrlHelper.getContents(url.toURL(), context);
            Reader reader = new InputStreamReader(stream, charset))
        {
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

    private String skipLines(String text)
    {
        int start = 0;
        for (int i = 0; i < skipRows && start < text.length(); i++)
        {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r')
            {
                end++;
            }
            if (end < text.length() && text.charAt(end) == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n')
            {
                end++;
            }
            start = end + 1;
        }
        return start >= text.length() ? "" : text.substring(start);
    }

    /**
     * Splits text into rows of values.
     */
    protected abstract List<List<String>> split(String text);

    /**
     * @return the type the user set for the column, or null to use the type found in the data
     */
    protected DataType getTypeOverride(int column)
    {
        return columnTypes.get(column);
    }

    /**
     * @return the name the user set for the column, or null to use the name in the data
     */
    protected String getLabelOverride(int column)
    {
        return columnLabels.get(column);
    }

    private TwoDimensionalData toData(List<List<String>> records)
    {
        List<String> headers = firstRowIsHeaders && !records.isEmpty() ? records.remove(0) : List.of();
        int skip = canSkipColumns() ? skipColumns : 0;
        headers = drop(headers, skip);
        int columns = headers.size();
        List<String[]> texts = new ArrayList<>();
        for (List<String> record : records)
        {
            List<String> values = drop(record, skip);
            columns = Math.max(columns, values.size());
            texts.add(values.toArray(new String[0]));
        }

        String[] previous = new String[columns];
        for (int r = 0; r < texts.size(); r++)
        {
            String[] row = new String[columns];
            String[] read = texts.get(r);
            for (int i = 0; i < columns; i++)
            {
                String value = i < read.length ? read[i] : null;
                if (value == null || value.isEmpty())
                {
                    value = blankValuesRepeatPrevious ? previous[i] : null;
                }
                row[i] = value;
                previous[i] = value;
            }
            texts.set(r, row);
        }

        TextValueParser parser = new TextValueParser(locale);
        List<String> names = new ArrayList<>();
        List<DataType> found = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < columns; i++)
        {
            String label = getLabelOverride(i);
            String header = i < headers.size() ? headers.get(i) : null;
            names.add(label != null ? label : header == null || header.isEmpty() ? "Column " + (i + 1) : header);
            List<String> values = new ArrayList<>();
            for (String[] text : texts)
            {
                values.add(text[i]);
            }
            DataType detected = parser.typeOf(values);
            found.add(detected);
            DataType set = getTypeOverride(i);
            types.add(set != null ? set : detected);
        }
        detectedTypes = found;

        List<Object[]> rows = new ArrayList<>();
        for (String[] text : texts)
        {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++)
            {
                row[i] = text[i] == null ? null : parser.parse(text[i], types.get(i));
            }
            rows.add(row);
        }
        return new TwoDimensionalData(names, types, rows);
    }

    private static List<String> drop(List<String> values, int count)
    {
        return count <= 0 ? values : count >= values.size() ? List.of() : values.subList(count, values.size());
    }

    /**
     * Reads the settings shared by the text sources: location, character set, skipped rows and
     * columns, header row, locale, blank values, and the column types and names the user set.
     */
    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        String location = (String)config.get(URL_KEY);
        this.url = location == null || location.isEmpty() ? null : new SubxURL(location);
        String charsetName = (String)config.get(CHARSET_KEY);
        this.charset = charsetName != null && Charset.isSupported(charsetName) ? Charset.forName(charsetName)
            : StandardCharsets.UTF_8;
        this.firstRowIsHeaders = config.get(HEADERS_KEY) != Boolean.FALSE;
        Integer rows = (Integer)config.get(SKIP_ROWS_KEY);
        this.skipRows = rows == null ? 0 : rows;
        Integer columns = (Integer)config.get(SKIP_COLUMNS_KEY);
        this.skipColumns = columns == null ? 0 : columns;
        String localeTag = (String)config.get(LOCALE_KEY);
        this.locale = localeTag == null || localeTag.isEmpty() ? null : Locale.forLanguageTag(localeTag);
        this.blankValuesRepeatPrevious = config.get(REPEAT_KEY) == Boolean.TRUE;
        columnTypes.clear();
        columnLabels.clear();
        for (String key : config.keySet())
        {
            if (key.startsWith(TYPE_KEY_PREFIX))
            {
                columnTypes.put(Integer.parseInt(key.substring(TYPE_KEY_PREFIX.length())),
                    DataType.valueOf((String)config.get(key)));
            }
            else if (key.startsWith(LABEL_KEY_PREFIX))
            {
                columnLabels.put(Integer.parseInt(key.substring(LABEL_KEY_PREFIX.length())), (String)config.get(key));
            }
        }
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        config.put(URL_KEY, url == null ? null : url.toString());
        config.put(CHARSET_KEY, charset.name());
        config.put(HEADERS_KEY, firstRowIsHeaders);
        config.put(SKIP_ROWS_KEY, skipRows);
        config.put(SKIP_COLUMNS_KEY, skipColumns);
        config.put(LOCALE_KEY, locale == null ? null : locale.toLanguageTag());
        config.put(REPEAT_KEY, blankValuesRepeatPrevious);
        columnTypes.forEach((column, type) -> config.put(TYPE_KEY_PREFIX + column, type.name()));
        columnLabels.forEach((column, label) -> config.put(LABEL_KEY_PREFIX + column, label));
    }

    /**
     * @return a new source from the same factory with the same settings
     */
    @Override
    public XText2DDataSource copy(Object context)
    {
        XText2DDataSource copy = (XText2DDataSource)getFactory().create();
        XTwoDimensionalDataSourceConfiguration config = XTwoDimensionalDataSourceConfiguration.create();
        storeConfiguration(config, context);
        copy.readConfiguration(config, context);
        return copy;
    }
}
