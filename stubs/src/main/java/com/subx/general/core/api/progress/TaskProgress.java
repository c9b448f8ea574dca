// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.progress;

/**
 * Reports progress of the current thread's task to its monitor.
 */
public final class TaskProgress
{
    private TaskProgress()
    {
    }

    public static void beginTask(String name, int totalWork)
    {
        ThreadProgressManager.getCurrent().beginTask(name, totalWork);
    }

    public static void update(String message)
    {
        ThreadProgressManager.getCurrent().update(message);
    }

    public static void increment()
    {
        ThreadProgressManager.getCurrent().increment();
    }
}
