// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.actions;

import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRange;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.ui.api.grid.QMatrixViewSelection;

/**
 * Removes a group of a category and puts its children in its place: the selected group, or the
 * group that holds the selected node. A refused ungrouping is reported (see NodeEditAction).
 */
public class NodeRemoveGroupAction extends NodeEditAction
{
    /**
     * @return the group to remove, or null when the selection has none
     */
    protected QGroup getTargetGroup(IActionContext context)
    {
        QMatrixViewSelection selection = context.getInterface(QMatrixViewSelection.class);
        QInternalProjectionRange range = selection == null ? null : selection.getSelectedProjectionRange();
        if (!(range instanceof QInternalProjectionNodeRange))
        {
            return null;
        }
        QNode start = ((QInternalProjectionNodeRange)range).getCategorySelectionStart();
        if (start instanceof QGroup)
        {
            return (QGroup)start;
        }
        QParentNode parent = start == null ? null : start.getParent();
        return parent instanceof QGroup && !(parent instanceof QCategory) ? (QGroup)parent : null;
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        QGroup group = getTargetGroup(context);
        if (group != null)
        {
            group.ungroup();
        }
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        return getTargetGroup(context) != null;
    }
}
