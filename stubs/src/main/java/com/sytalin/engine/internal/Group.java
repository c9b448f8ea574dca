// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.internal;

import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.ArrayList;
import java.util.List;

public class Group extends ParentNode implements QGroup
{
    public Group(String name)
    {
        super(name);
    }

    @Override
    public void ungroup()
    {
        checkPermission(QInternalMatrix.cCanUngroupGroup, getSender(), this);
        ungroupImported();
    }

    /**
     * Puts the group's children in its place for the engine's own change of the category from its
     * data (a grouping level removed), which no permission manager vetoes.
     */
    public void ungroupImported()
    {
        ParentNode owner = (ParentNode)getParent();
        int index = owner.children.indexOf(this);
        owner.children.remove(index);
        List<QNode> moved = new ArrayList<>(children);
        children.clear();
        for (QNode node : moved)
        {
            owner.children.add(index++, node);
            ((CategoryNode)node).parent = owner;
        }
        parent = null;
    }
}
