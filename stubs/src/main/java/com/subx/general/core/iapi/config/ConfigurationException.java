// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.config;

/**
 * Thrown when something configured for the host, such as an action's settings, cannot be used.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
