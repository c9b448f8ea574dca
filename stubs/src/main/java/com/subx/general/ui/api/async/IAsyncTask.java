// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.async;

import com.subx.general.core.api.operation.IOperation;

import java.util.function.Consumer;

/**
 * Work handed to a runner (AsyncUtilities, SynchronousHost): run() gives the result, which goes to
 * success(); what run() throws goes to exception(), which by default throws it on. done() is called
 * last either way.
 */
public interface IAsyncTask<T>
{
    T run() throws Exception;

    default void success(T value)
    {
    }

    default void exception(Exception e) throws Exception
    {
        throw e;
    }

    default boolean isCancelable()
    {
        return false;
    }

    default void done()
    {
    }

    /**
     * A task whose failures go to the handler instead.
     */
    default IAsyncTask<T> handle(Consumer<Exception> handler)
    {
        return ChainedAsyncTask.of(this).handledBy(handler);
    }

    /**
     * A task that the user may cancel.
     */
    default IAsyncTask<T> cancelable()
    {
        return ChainedAsyncTask.of(this).makeCancelable();
    }

    /**
     * A task that runs the Runnable once it has finished, after success or failure.
     */
    default IAsyncTask<T> onDone(Runnable whenDone)
    {
        return ChainedAsyncTask.of(this).addDone(whenDone);
    }

    /**
     * A task that computes with work and hands the result to onSuccess.
     */
    static <T> IAsyncTask<T> create(IOperation<T> work, Consumer<T> onSuccess)
    {
        return new IAsyncTask<T>()
        {
            @Override
            public T run() throws Exception
            {
                return work.perform();
            }

            @Override
            public void success(T value)
            {
                onSuccess.accept(value);
            }
        };
    }
}
