// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.async;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A task with the additions made by IAsyncTask.handle/cancelable/onDone around another task.
 * Further additions go onto the same object.
 */
final class ChainedAsyncTask<T> implements IAsyncTask<T>
{
    private final IAsyncTask<T> task;

    private Consumer<Exception> handler;

    private boolean cancelable;

    private final List<Runnable> whenDone = new ArrayList<>();

    private ChainedAsyncTask(IAsyncTask<T> task)
    {
        this.task = task;
    }

    @SuppressWarnings("unchecked")
    static <T> ChainedAsyncTask<T> of(IAsyncTask<T> task)
    {
        return task instanceof ChainedAsyncTask ? (ChainedAsyncTask<T>)task : new ChainedAsyncTask<>(task);
    }

    ChainedAsyncTask<T> handledBy(Consumer<Exception> exceptionHandler)
    {
        handler = exceptionHandler;
        return this;
    }

    ChainedAsyncTask<T> makeCancelable()
    {
        cancelable = true;
        return this;
    }

    ChainedAsyncTask<T> addDone(Runnable runnable)
    {
        whenDone.add(runnable);
        return this;
    }

    @Override
    public T run() throws Exception
    {
        return task.run();
    }

    @Override
    public void success(T value)
    {
        task.success(value);
    }

    @Override
    public void exception(Exception e) throws Exception
    {
        if (handler != null)
            handler.accept(e);
        else
            task.exception(e);
    }

    @Override
    public boolean isCancelable()
    {
        return cancelable || task.isCancelable();
    }

    @Override
    public void done()
    {
        task.done();
        for (Runnable runnable : whenDone)
            runnable.run();
    }
}
