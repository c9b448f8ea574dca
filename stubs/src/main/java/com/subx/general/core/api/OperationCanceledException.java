// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api;

/**
 * Thrown when the user cancels a running operation. Unchecked, so it passes through code that
 * does not expect it.
 */
public class OperationCanceledException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public OperationCanceledException()
    {
        super("Operation canceled");
    }

    public OperationCanceledException(String message)
    {
        super(message);
    }
}
