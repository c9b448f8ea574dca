// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.xml;

/**
 * An element or attribute in the structure of an XML document.
 */
public interface XMLNode
{
    /**
     * @return the element name, or the attribute name after "@"
     */
    String getName();

    /**
     * @return the names from the root down to the node, separated by "/", such as "/orders/order/@id"
     */
    String getPath();

    boolean isAttribute();
}
