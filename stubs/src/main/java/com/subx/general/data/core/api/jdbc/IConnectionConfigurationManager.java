// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.jdbc;

import com.subx.general.core.iapi.preferences.FileConfiguration;
import com.subx.general.data.core.iapi.jdbc.ConnectionConfigurationManager;
import com.subx.jdbc.core.api.ConnectionInfo;

import java.io.File;
import java.util.List;

/**
 * The database connections the user saved under names.
 */
public interface IConnectionConfigurationManager
{
    /**
     * Gives the manager in use.
     */
    Registry cRegistry = new Registry();

    final class Registry
    {
        private IConnectionConfigurationManager manager;

        /** The user configuration folder the manager keeps its connections in. */
        private File managerFolder;

        private Registry()
        {
        }

        /**
         * @return the manager that keeps the connections in the user's configuration; a new one
         *         when the user configuration folder has changed
         */
        public synchronized IConnectionConfigurationManager getManager()
        {
            File folder = FileConfiguration.getUserFolder();
            if (manager == null || !folder.equals(managerFolder))
            {
                manager = new ConnectionConfigurationManager();
                managerFolder = folder;
            }
            return manager;
        }
    }

    /**
     * @return the connections in the order they were saved
     */
    List<NamedConnection> getConfigurations();

    /**
     * @return the connection saved under the name, or null
     */
    NamedConnection getConfiguration(String name);

    /**
     * @return whether a connection may be saved under the name
     */
    boolean canSaveConfiguration(String name);

    /**
     * Saves a connection under a new name.
     *
     * @return the saved connection, or null when the name may not be used or is taken
     */
    NamedConnection addConfiguration(String name, ConnectionInfo info);

    /**
     * Replaces the connection saved under the name.
     *
     * @return whether there was one to replace
     */
    boolean updateConfiguration(String name, ConnectionInfo info);

    boolean canRemoveConfiguration(String name);

    void removeConfiguration(String name);
}
