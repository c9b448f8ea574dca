// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * An aggregation operation failed; the cause says why.
 */
public class AggregatorOperationFailedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AggregatorOperationFailedException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
