// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * An aggregated data source could not be read.
 */
public class AggregatorRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AggregatorRuntimeException(String message)
    {
        super(message);
    }

    public AggregatorRuntimeException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public AggregatorRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
