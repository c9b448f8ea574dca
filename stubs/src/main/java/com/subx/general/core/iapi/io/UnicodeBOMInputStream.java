// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream that may start with a Unicode byte order mark (UTF-8, UTF-16 or UTF-32), and can
 * leave the mark out so that a reader does not show it as a character.
 */
public class UnicodeBOMInputStream extends InputStream
{
    private static final byte[][] cMarks = {
        {0x00, 0x00, (byte)0xFE, (byte)0xFF},
        {(byte)0xFF, (byte)0xFE, 0x00, 0x00},
        {(byte)0xEF, (byte)0xBB, (byte)0xBF},
        {(byte)0xFE, (byte)0xFF},
        {(byte)0xFF, (byte)0xFE}};

    private final PushbackInputStream in;

    /**
     * @param skipBOM whether the mark, if there is one, is left out of what is read
     */
    public UnicodeBOMInputStream(InputStream stream, boolean skipBOM) throws IOException
    {
        this.in = new PushbackInputStream(stream, 4);
        byte[] start = new byte[4];
        int read = in.readNBytes(start, 0, 4);
        int keep = skipBOM ? markLength(start, read) : 0;
        if (read > keep)
        {
            in.unread(start, keep, read - keep);
        }
    }

    private static int markLength(byte[] start, int read)
    {
        for (byte[] mark : cMarks)
        {
            if (read >= mark.length && startsWith(start, mark))
            {
                return mark.length;
            }
        }
        return 0;
    }

    private static boolean startsWith(byte[] start, byte[] mark)
    {
        for (int i = 0; i < mark.length; i++)
        {
            if (start[i] != mark[i])
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException
    {
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return in.read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException
    {
        return in.available();
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
