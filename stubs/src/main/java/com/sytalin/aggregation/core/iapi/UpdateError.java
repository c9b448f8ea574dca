// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi;

import java.util.Objects;

/**
 * Something an update could not do.
 *
 * @param <T> the kind of object that could not be updated
 */
public class UpdateError<T>
{
    private final T target;
    private final String errorMessage;
    private final Throwable cause;

    public UpdateError(T target, String errorMessage, Throwable cause)
    {
        this.target = Objects.requireNonNull(target, "target");
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    /**
     * @return what could not be updated
     */
    public T getTarget()
    {
        return target;
    }

    /**
     * @return the text shown to the user
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @return the exception that stopped the update, or null
     */
    public Throwable getCause()
    {
        return cause;
    }

    @Override
    public String toString()
    {
        return target + ": " + errorMessage;
    }
}
