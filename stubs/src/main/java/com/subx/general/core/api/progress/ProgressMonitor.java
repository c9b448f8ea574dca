// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.progress;

/**
 * The progress of the task that one thread is running, and whether it has been canceled.
 * Cancellation stays until the thread begins its next task.
 */
public class ProgressMonitor
{
    private volatile String taskName;
    private volatile String message;
    private volatile int totalWork;
    private volatile int worked;
    private volatile boolean canceled;
    private volatile boolean cancelable;

    public synchronized void beginTask(String name, int totalWork)
    {
        this.taskName = name;
        this.message = null;
        this.totalWork = totalWork;
        this.worked = 0;
        this.canceled = false;
        this.cancelable = false;
    }

    /**
     * Marks the running task as one the user may cancel, from here to its end.
     */
    public void startCanCancel()
    {
        cancelable = true;
    }

    public void update(String message)
    {
        this.message = message;
    }

    public synchronized void increment()
    {
        worked++;
    }

    /**
     * Asks the running task to stop; the task notices through {@link #isCanceled()}.
     */
    public void cancel()
    {
        canceled = true;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    @Override
    public String toString()
    {
        return taskName + ": " + message + " (" + worked + "/" + totalWork + ")"
            + (cancelable ? " cancelable" : "") + (canceled ? " canceled" : "");
    }
}
