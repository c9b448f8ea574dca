// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi;

import com.subx.general.core.api.permission.XPermission;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;

/**
 * Holds the structural permissions that the engine checks before it changes a category.
 */
public interface QInternalMatrix extends QMatrix
{
    XPermission<QMatrix, CategoryNodePermissionContext> cCanCreateChildItems =
        new XPermission<>("can-create-child-items");
    XPermission<QMatrix, CategoryNodePermissionContext> cCanDeleteChildNodes =
        new XPermission<>("can-delete-child-nodes");
    XPermission<QMatrix, CategoryNodePermissionContext> cCanGroupChildNodes =
        new XPermission<>("can-group-child-nodes");
    XPermission<QMatrix, CategoryNodePermissionContext> cCanUngroupGroup =
        new XPermission<>("can-ungroup-group");
    XPermission<QMatrix, CategoryNodePermissionContext> cCanSetNodeName =
        new XPermission<>("can-set-node-name");
}
