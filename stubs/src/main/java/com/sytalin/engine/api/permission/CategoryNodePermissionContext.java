// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api.permission;

import com.sytalin.engine.api.QNode;

/**
 * The context of a structural permission check: the node that is changed.
 */
public class CategoryNodePermissionContext
{
    private final QNode categoryNode;

    public CategoryNodePermissionContext(QNode categoryNode)
    {
        this.categoryNode = categoryNode;
    }

    public QNode getCategoryNode()
    {
        return categoryNode;
    }
}
