// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.permission;

/**
 * Thrown by a permission manager that vetoes a change.
 */
public class PermissionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PermissionException(String message)
    {
        super(message);
    }
}
