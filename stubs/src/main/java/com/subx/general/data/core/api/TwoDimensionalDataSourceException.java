// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

import java.io.IOException;

/**
 * A data source could not be read.
 */
public class TwoDimensionalDataSourceException extends IOException
{
    private static final long serialVersionUID = 1L;

    public TwoDimensionalDataSourceException(String message)
    {
        super(message);
    }

    public TwoDimensionalDataSourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
