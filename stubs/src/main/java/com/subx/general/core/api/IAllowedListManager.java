// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api;

/**
 * Decides which files and URLs the user may name as a source of data.
 */
public interface IAllowedListManager
{
    /**
     * @param location a file path or URL as the user typed it
     */
    boolean isAllowed(String location);
}
