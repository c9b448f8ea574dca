// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.text;

import com.subx.general.core.iapi.data.RawTextData;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Delimited text taken from the system clipboard. The text is held by the source (and kept in
 * its configuration), so it does not change when the clipboard does.
 */
public class XClipboardText2DDataSource extends XDelimitedText2DDataSource
{
    private static final String TEXT_KEY = "text";

    /**
     * Makes clipboard text sources; registered as "clipboard-text-data".
     */
    public static final Factory cFactory = new Factory();

    public static class Factory extends AbstractTwoDimensionalDataSourceFactory<XClipboardText2DDataSource>
    {
        /**
         * Not selectable: the clipboard is imported through its own command, not as a source type.
         */
        protected Factory()
        {
            super("clipboard-text-data", false);
        }

        @Override
        public String getLabel()
        {
            return "Clipboard";
        }

        @Override
        public String getDescription()
        {
            return "Reads rows from text copied to the clipboard, such as cells copied from a spreadsheet.";
        }

        @Override
        public XClipboardText2DDataSource create()
        {
            return new XClipboardText2DDataSource();
        }
    }

    private String text;

    protected XClipboardText2DDataSource()
    {
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return cFactory;
    }

    /**
     * Takes cells as delimited text: tab-separated values in double quotes, so that any cell text
     * is kept as it is.
     */
    public void setData(RawTextData data)
    {
        if (data == null)
        {
            text = null;
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (List<String> row : data.getRows())
        {
            for (int i = 0; i < row.size(); i++)
            {
                if (i > 0)
                {
                    builder.append('\t');
                }
                String cell = row.get(i) == null ? "" : row.get(i);
                builder.append('"').append(cell.replace("\"", "\"\"")).append('"');
            }
            builder.append('\n');
        }
        text = builder.toString();
        setDelimiters("\t");
        setFieldQualifier('"');
    }

    /**
     * Takes all the text of the reader, which is closed; null leaves the source without text.
     */
    public void setData(Reader reader)
    {
        if (reader == null)
        {
            text = null;
            return;
        }
        try (Reader in = reader)
        {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) >= 0)
            {
                builder.append(buffer, 0, read);
            }
            text = builder.toString();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("The clipboard text could not be read.", e);
        }
    }

    @Override
    public boolean canGetData()
    {
        return text != null;
    }

    @Override
    protected String readText(IAuthInfoContext context) throws IOException
    {
        if (text == null)
        {
            throw new IOException("There is no clipboard text.");
        }
        return text;
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.readConfiguration(config, context);
        this.text = (String)config.get(TEXT_KEY);
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        super.storeConfiguration(config, context);
        config.put(TEXT_KEY, text);
    }

    @Override
    public XClipboardText2DDataSource copy(Object context)
    {
        return (XClipboardText2DDataSource)super.copy(context);
    }
}
