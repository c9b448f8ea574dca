// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi;

import com.subx.general.core.api.permission.XPermission;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;

import java.util.List;

/**
 * Holds the structural permissions that the engine checks before it changes a category, and the
 * matrix's cells.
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

    /**
     * The value held by the cell at the coordinate: one item of each category, in the order of
     * {@link #getCategories()}. The stand-in host computes nothing; a cell holds what was set on it.
     *
     * @return the value, or null when the cell is empty
     */
    Object getCellValue(List<QItem> coordinate);

    /**
     * Puts a value into the cell at the coordinate; null empties the cell.
     */
    void setCellValue(List<QItem> coordinate, Object value);
}
