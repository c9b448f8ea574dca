// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.problems;

/**
 * A problem reported to the user, with its severity.
 */
public interface Problem
{
    enum Level
    {
        OK, NONE, INFO, WARNING, ERROR
    }

    Level getLevel();

    String getMessage();
}
