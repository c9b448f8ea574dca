// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.auth;

/**
 * Access to a source was refused, or no credentials were given for it.
 */
public class AuthenticationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message)
    {
        super(message);
    }
}
