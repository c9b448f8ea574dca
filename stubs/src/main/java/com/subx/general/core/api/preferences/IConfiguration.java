// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.preferences;

import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.iapi.preferences.FileConfiguration;

/**
 * The stored configuration, one folder per namespace.
 */
public interface IConfiguration
{
    /**
     * The current user's configuration, under the folder named by the system property
     * dataimport.config.dir, or else under .dataimport-host in the user's home folder.
     */
    static IConfiguration create()
    {
        return new FileConfiguration(FileConfiguration.getUserFolder());
    }

    IConfigurationNode getConfigurationNode(ConfigurationScope scope, String namespace, String name);

    default IConfigurationNode getUserConfigurationNode(String namespace, String name)
    {
        return getConfigurationNode(ConfigurationScope.UserScope, namespace, name);
    }
}
