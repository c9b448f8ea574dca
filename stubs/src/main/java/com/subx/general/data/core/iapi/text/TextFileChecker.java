// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.text;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.iapi.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks at the start of a text file to find how it is written: its character set, whether its
 * values are separated by a delimiter or stand in columns of fixed width, the delimiter, and the
 * lines before the table that should be skipped.
 */
public class TextFileChecker
{
    /**
     * How much of the file is looked at.
     */
    private static final int SAMPLE_BYTES = 64 * 1024;
    private static final int SAMPLE_LINES = 100;
    private static final char[] DELIMITERS = {',', ';', '\t', '|'};

    /**
     * What was found about a text file.
     */
    public static class TextFileCharacteristics
    {
        private final Charset charset;
        private final boolean fixedWidth;
        private final char delimiter;
        private final int skipRows;

        public TextFileCharacteristics(Charset charset, boolean fixedWidth, char delimiter, int skipRows)
        {
            this.charset = charset;
            this.fixedWidth = fixedWidth;
            this.delimiter = delimiter;
            this.skipRows = skipRows;
        }

        public Charset getCharset()
        {
            return charset;
        }

        public boolean isFixedWidth()
        {
            return fixedWidth;
        }

        /**
         * @return the delimiter of a delimited file; a comma when none was found
         */
        public char getDelimiter()
        {
            return delimiter;
        }

        /**
         * @return the number of lines before the table
         */
        public int getSkipRows()
        {
            return skipRows;
        }
    }

    /**
     * @return what was found, or null when the file holds no text
     * @throws IOException when the file cannot be read
     */
    public TextFileCharacteristics checkTextFile(SubxURL url) throws IOException
    {
        byte[] sample;
        try (InputStream in = UrlHelper.getContents(url.toURL(), null))
        {
            sample = in.readNBytes(SAMPLE_BYTES);
        }
        Charset charset = detectCharset(sample);
        String text = new String(sample, charset);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF')
        {
            text = text.substring(1);
        }
        List<String> lines = new ArrayList<>();
        String[] split = text.split("\r\n|\r|\n");
        // The last line of a sample may be cut off; it is left out unless it is the only one.
        int usable = sample.length == SAMPLE_BYTES && split.length > 1 ? split.length - 1 : split.length;
        for (int i = 0; i < usable && lines.size() < SAMPLE_LINES; i++)
        {
            lines.add(split[i]);
        }
        if (lines.stream().allMatch(line -> line.trim().isEmpty()))
        {
            return null;
        }

        char best = 0;
        int bestStart = 0;
        double bestScore = 0;
        for (char delimiter : DELIMITERS)
        {
            int[] counts = new int[lines.size()];
            for (int i = 0; i < counts.length; i++)
            {
                counts[i] = count(lines.get(i), delimiter);
            }
            int mode = mode(counts);
            if (mode == 0)
            {
                continue;
            }
            int matching = 0;
            for (int count : counts)
            {
                if (count == mode)
                {
                    matching++;
                }
            }
            double score = (double)matching / counts.length + mode / 1000.0;
            if (score > bestScore)
            {
                bestScore = score;
                best = delimiter;
                bestStart = firstLineWith(counts, mode);
            }
        }
        if (best != 0)
        {
            return new TextFileCharacteristics(charset, false, best, bestStart);
        }
        if (isFixedWidth(lines))
        {
            return new TextFileCharacteristics(charset, true, ',', 0);
        }
        return new TextFileCharacteristics(charset, false, ',', 0);
    }

    /**
     * UTF-8, UTF-16LE and UTF-16BE are known by their byte order marks; text without a mark is
     * UTF-8 when it decodes as UTF-8, else windows-1252 (or ISO-8859-1 where that is missing).
     */
    private static Charset detectCharset(byte[] sample)
    {
        if (sample.length >= 3 && (sample[0] & 0xFF) == 0xEF && (sample[1] & 0xFF) == 0xBB && (sample[2] & 0xFF) == 0xBF)
        {
            return StandardCharsets.UTF_8;
        }
        if (sample.length >= 2 && (sample[0] & 0xFF) == 0xFF && (sample[1] & 0xFF) == 0xFE)
        {
            return StandardCharsets.UTF_16LE;
        }
        if (sample.length >= 2 && (sample[0] & 0xFF) == 0xFE && (sample[1] & 0xFF) == 0xFF)
        {
            return StandardCharsets.UTF_16BE;
        }
        int length = sample.length;
        // A sample cut in the middle of a character is not held against UTF-8.
        while (length > 0 && length > sample.length - 4 && (sample[length - 1] & 0xC0) == 0x80)
        {
            length--;
        }
        if (length > 0 && length < sample.length && (sample[length - 1] & 0xC0) == 0xC0)
        {
            length--;
        }
        try
        {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(sample, 0, length));
            return StandardCharsets.UTF_8;
        }
        catch (CharacterCodingException e)
        {
            return Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * @return the number of delimiters outside double quotes
     */
    private static int count(String line, char delimiter)
    {
        int count = 0;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
            }
            else if (c == delimiter && !quoted)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the most frequent count; the larger one when two are as frequent
     */
    private static int mode(int[] counts)
    {
        Map<Integer, Integer> frequencies = new HashMap<>();
        int mode = 0;
        int modeFrequency = 0;
        for (int count : counts)
        {
            int frequency = frequencies.merge(count, 1, Integer::sum);
            if (frequency > modeFrequency || frequency == modeFrequency && count > mode)
            {
                mode = count;
                modeFrequency = frequency;
            }
        }
        return mode;
    }

    private static int firstLineWith(int[] counts, int mode)
    {
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] == mode)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * @return whether there are several lines and some column, other than the first and the
     *         last, is a space in every one of them that reaches it
     */
    private static boolean isFixedWidth(List<String> lines)
    {
        List<String> used = new ArrayList<>();
        int longest = 0;
        for (String line : lines)
        {
            if (!line.trim().isEmpty())
            {
                used.add(line);
                longest = Math.max(longest, line.length());
            }
        }
        if (used.size() < 2)
        {
            return false;
        }
        for (int column = 1; column < longest - 1; column++)
        {
            boolean blank = true;
            boolean followedByText = false;
            for (String line : used)
            {
                if (column < line.length() && line.charAt(column) != ' ')
                {
                    blank = false;
                    break;
                }
                if (column + 1 < line.length() && line.charAt(column + 1) != ' ')
                {
                    followedByText = true;
                }
            }
            if (blank && followedByText)
            {
                return true;
            }
        }
        return false;
    }
}
