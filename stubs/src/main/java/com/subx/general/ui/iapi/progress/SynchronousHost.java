// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.progress;

import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.ui.api.async.IAsyncTask;

import java.util.concurrent.ExecutionException;

/**
 * Runs a task on the calling thread and returns when it has finished: the task's progress goes to
 * this thread's monitor under the title, its result to success(), a failure to exception() (wrapped,
 * as the cause of an ExecutionException). A failure that exception() throws on comes out unchecked;
 * a cancellation ends the task quietly.
 */
public class SynchronousHost
{
    public <T> void run(String title, IAsyncTask<T> task)
    {
        TaskProgress.beginTask(title, 0);
        try {
            T value;
            try {
                value = task.run();
            }
            catch (Exception e) {
                // As from a runner on another thread, exception() gets the failure wrapped, with
                // the task's own exception as its cause; thrown on unhandled, it comes out as is.
                ExecutionException failure = new ExecutionException(e.getMessage(), e);
                try {
                    task.exception(failure);
                }
                catch (ExecutionException thrown) {
                    if (thrown != failure)
                        throw thrown;
                    throw e;
                }
                return;
            }
            task.success(value);
        }
        catch (OperationCanceledException e) {
            // The user stopped it: nothing to report.
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        finally {
            task.done();
        }
    }
}
