/*
 * Lifecycle hook for the data-import core: start registers the database data-source factory under
 * jdbc-data-source and installs the permission manager, and stop undoes both. The manager is held
 * in a final field, so stop removes the same instance that start added.
 */
package com.sytalin.dataimport.core.internal;

import com.subx.framework.IPlugin;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;

public class Plugin extends IPlugin.Adapter
{
    private final DataImportPermissionsManager permissionsManager = new DataImportPermissionsManager();

    public static String getNamespace() {
        return "com.sytalin.dataimport.core";
    }

    public void start() throws Exception {
        TwoDimensionalDataSourceRegistry.instance().register(
                "jdbc-data-source", new DatabaseDataSourceFactory());
        XPermission.addManager(permissionsManager);
    }

    public void stop() throws Exception {
        TwoDimensionalDataSourceRegistry.instance().unregister(
                "jdbc-data-source");
        XPermission.removeManager(permissionsManager);
    }

    public String getId() {
        return getNamespace();
    }
}
