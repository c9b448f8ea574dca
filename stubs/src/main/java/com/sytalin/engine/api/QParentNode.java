// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

import java.util.List;

/**
 * A node that holds other nodes.
 */
public interface QParentNode extends QNode
{
    List<QNode> getChildren();

    int getChildCount();

    QNode getChildAt(int index);
}
