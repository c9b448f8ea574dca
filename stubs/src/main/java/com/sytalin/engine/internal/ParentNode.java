// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A category node with children.
 */
public abstract class ParentNode extends CategoryNode implements QParentNode
{
    final List<QNode> children = new ArrayList<>();

    protected ParentNode(String name)
    {
        super(name);
    }

    @Override
    public List<QNode> getChildren()
    {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public int getChildCount()
    {
        return children.size();
    }

    @Override
    public QNode getChildAt(int index)
    {
        return children.get(index);
    }

    /**
     * Creates an item at the end of this node, if the permission managers allow it.
     */
    public QItem addItem(String name)
    {
        checkPermission(QInternalMatrix.cCanCreateChildItems, getSender(), this);
        return add(new Item(name));
    }

    /**
     * Puts the given child nodes into a new group at the place of the first of them.
     */
    public Group group(List<? extends QNode> nodes, String name)
    {
        checkPermission(QInternalMatrix.cCanGroupChildNodes, getSender(), this);
        Group group = new Group(name);
        int index = children.indexOf(nodes.get(0));
        for (QNode node : nodes)
        {
            children.remove(node);
            group.add((CategoryNode)node);
        }
        children.add(Math.max(0, Math.min(index, children.size())), group);
        group.parent = this;
        return group;
    }

    /**
     * Removes a child node, if the permission managers allow it.
     */
    public void remove(QNode node)
    {
        checkPermission(QInternalMatrix.cCanDeleteChildNodes, getSender(), node);
        if (children.remove(node))
        {
            ((CategoryNode)node).parent = null;
        }
    }

    /**
     * Creates an item at the end of this node for the engine's own update of the category from
     * its data, which no permission manager vetoes.
     */
    public QItem addImportedItem(String name)
    {
        return add(new Item(name));
    }

    /**
     * Removes a child node for the engine's own update of the category from its data, which no
     * permission manager vetoes.
     */
    public void removeImported(QNode node)
    {
        if (children.remove(node))
        {
            ((CategoryNode)node).parent = null;
        }
    }

    <N extends CategoryNode> N add(N node)
    {
        children.add(node);
        node.parent = this;
        return node;
    }

    void collectItems(List<QItem> items)
    {
        for (QNode child : children)
        {
            if (child instanceof QItem)
            {
                items.add((QItem)child);
            }
            else
            {
                ((ParentNode)child).collectItems(items);
            }
        }
    }
}
