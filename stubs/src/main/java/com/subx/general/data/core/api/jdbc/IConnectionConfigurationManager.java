// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.jdbc;

import com.subx.general.data.core.iapi.jdbc.ConnectionConfigurationManager;
import com.subx.jdbc.core.api.ConnectionInfo;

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

        private Registry()
        {
        }

        /**
         * @return the manager that keeps the connections in the user's configuration
         */
        public synchronized IConnectionConfigurationManager getManager()
        {
            if (manager == null)
            {
                manager = new ConnectionConfigurationManager();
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
