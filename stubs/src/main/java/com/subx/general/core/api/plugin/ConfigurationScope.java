// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.plugin;

/**
 * Where a configuration node lives.
 */
public enum ConfigurationScope
{
    /** The current user's own settings. */
    UserScope
}
