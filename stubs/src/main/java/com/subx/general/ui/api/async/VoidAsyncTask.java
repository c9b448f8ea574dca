// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.async;

import com.subx.general.core.api.operation.VoidOperation;

/**
 * A task without a result: execute() does the work and success() follows it.
 */
public abstract class VoidAsyncTask implements IAsyncTask<Void>
{
    public abstract void execute() throws Exception;

    public void success()
    {
    }

    @Override
    public final Void run() throws Exception
    {
        execute();
        return null;
    }

    @Override
    public final void success(Void value)
    {
        success();
    }

    public static VoidAsyncTask create(VoidOperation work)
    {
        return create(work, null);
    }

    /**
     * A task doing work, then running onSuccess (on the runner's thread) when work did not fail.
     */
    public static VoidAsyncTask create(VoidOperation work, Runnable onSuccess)
    {
        return new VoidAsyncTask()
        {
            @Override
            public void execute() throws Exception
            {
                work.run();
            }

            @Override
            public void success()
            {
                if (onSuccess != null)
                    onSuccess.run();
            }
        };
    }
}
