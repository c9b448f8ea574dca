// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * An element or attribute in the structure of an XML document: all elements with the same path
 * are one node. A node records whether its element repeats within one parent, and whether it
 * holds text. As a tree node its children are its attributes, then its child elements.
 */
public class MetaDataElement implements XMLNode, TreeNode
{
    private final MetaDataElement parent;
    private final String name;
    private final boolean attribute;
    private final List<MetaDataElement> childNodes = new ArrayList<>();
    private final List<MetaDataElement> attributeNodes = new ArrayList<>();
    private boolean repeating;
    private boolean hasText;

    /**
     * @param name the element name, or the attribute name without "@"
     */
    public MetaDataElement(MetaDataElement parent, String name, boolean attribute)
    {
        this.parent = parent;
        this.name = attribute ? "@" + name : name;
        this.attribute = attribute;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPath()
    {
        return parent == null ? "/" + name : parent.getPath() + "/" + name;
    }

    @Override
    public boolean isAttribute()
    {
        return attribute;
    }

    @Override
    public MetaDataElement getParent()
    {
        return parent;
    }

    public List<MetaDataElement> getChildNodes()
    {
        return Collections.unmodifiableList(childNodes);
    }

    public List<MetaDataElement> getAttributeNodes()
    {
        return Collections.unmodifiableList(attributeNodes);
    }

    /**
     * @return whether the element occurs more than once within one parent element
     */
    public boolean isRepeating()
    {
        return repeating;
    }

    public void setRepeating(boolean repeating)
    {
        this.repeating = repeating;
    }

    /**
     * @return whether the element holds text, or the node is an attribute
     */
    public boolean hasText()
    {
        return hasText || attribute;
    }

    public void setHasText(boolean hasText)
    {
        this.hasText = hasText;
    }

    /**
     * @return the child element with the name, added when there is none yet
     */
    public MetaDataElement getOrAddChild(String childName)
    {
        for (MetaDataElement child : childNodes)
        {
            if (child.name.equals(childName))
            {
                return child;
            }
        }
        MetaDataElement child = new MetaDataElement(this, childName, false);
        childNodes.add(child);
        return child;
    }

    /**
     * @return the attribute node with the name (without "@"), added when there is none yet
     */
    public MetaDataElement getOrAddAttribute(String attributeName)
    {
        for (MetaDataElement node : attributeNodes)
        {
            if (node.name.equals("@" + attributeName))
            {
                return node;
            }
        }
        MetaDataElement node = new MetaDataElement(this, attributeName, true);
        attributeNodes.add(node);
        return node;
    }

    /**
     * @return the node with the path in the tree under this node (this node included), or null
     */
    public MetaDataElement findElement(String path)
    {
        if (path == null)
        {
            return null;
        }
        if (getPath().equals(path))
        {
            return this;
        }
        if (!path.startsWith(getPath() + "/"))
        {
            return null;
        }
        for (MetaDataElement node : nodes())
        {
            MetaDataElement found = node.findElement(path);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private List<MetaDataElement> nodes()
    {
        List<MetaDataElement> nodes = new ArrayList<>(attributeNodes);
        nodes.addAll(childNodes);
        return nodes;
    }

    @Override
    public TreeNode getChildAt(int childIndex)
    {
        return nodes().get(childIndex);
    }

    @Override
    public int getChildCount()
    {
        return attributeNodes.size() + childNodes.size();
    }

    @Override
    public int getIndex(TreeNode node)
    {
        return nodes().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren()
    {
        return !attribute;
    }

    @Override
    public boolean isLeaf()
    {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children()
    {
        return Collections.enumeration(nodes());
    }

    @Override
    public String toString()
    {
        return name;
    }
}
