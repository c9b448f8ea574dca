// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.data;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered reader that text sources read line by line.
 */
public class BufferedLineReader extends BufferedReader
{
    public BufferedLineReader(Reader reader)
    {
        super(reader);
    }
}
