// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

/**
 * A leaf node of a category.
 */
public interface QItem extends QNode
{
}
