// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

/**
 * A group of nodes inside a category.
 */
public interface QGroup extends QParentNode
{
    /**
     * Puts the group's children in its place, at its index in the parent.
     */
    void ungroup();
}
