// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.progress;

/**
 * Gives each thread its own progress monitor.
 */
public final class ThreadProgressManager
{
    private static final ThreadLocal<ProgressMonitor> cCurrent =
        ThreadLocal.withInitial(ProgressMonitor::new);

    private ThreadProgressManager()
    {
    }

    public static ProgressMonitor getCurrent()
    {
        return cCurrent.get();
    }
}
