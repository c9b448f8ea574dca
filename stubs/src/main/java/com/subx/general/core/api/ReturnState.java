// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api;

/**
 * How a dialog was closed.
 */
public final class ReturnState
{
    public enum State
    {
        OK,
        Cancel
    }

    private ReturnState()
    {
    }
}
