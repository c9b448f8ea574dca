/*
 * Removes a grouping level from a quantized category, for the group at which the selected
 * projection node range starts its category selection. getTargetGroup finds that group. isEnabled
 * asks the group's quantized category whether the level can be removed. performAction repeats that
 * check before calling removeGroupingLevelFor.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.engine.api.QGroup;
import com.sytalin.ui.api.grid.QMatrixViewSelection;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

/**
 * ActionProvider for removing a grouping level for a QGroup
 */
public class RemoveGroupingLevelAction extends AbstractContextAction
{
    /**
     * @param context
     * @return the group to work on
     */
    public QGroup getTargetGroup(IActionContext context)
    {
        QMatrixViewSelection selection = context.getInterface(QMatrixViewSelection.class);

        // Only a QInternalProjectionNodeRange is accepted; any other range type, or no selection,
        // yields null.
        if (selection != null && selection.getSelectedProjectionRange() instanceof QInternalProjectionNodeRange)
        {
            QInternalProjectionNodeRange range = (QInternalProjectionNodeRange)selection.getSelectedProjectionRange();

            // Only the start of the category selection is used; if it is not a QGroup, the result
            // is null.
            if (range.getCategorySelectionStart() instanceof QGroup)
                return (QGroup)range.getCategorySelectionStart();
        }
        return null;
    }

    @Override
    public void performAction(IActionContext context, XActionEvent event)
    {
        // isEnabled also guarantees that the group's category is quantized, so the lookup below
        // yields a non-null category.
        if (isEnabled(context))
        {
            QGroup targetGroup = getTargetGroup(context);
            // The group is fetched again after isEnabled, and null is tested once more before use.
            if (targetGroup != null)
            {
                QQuantizedCategory category = targetGroup.getCategory().getInterface(QQuantizedCategory.class);
                category.removeGroupingLevelFor(targetGroup);
            }
        }
    }

    @Override
    protected boolean isEnabled(IActionContext context)
    {
        QGroup target = getTargetGroup(context);
        if (target != null)
        {
            QQuantizedCategory cat = target.getCategory().getInterface(QQuantizedCategory.class);
            // A category that is not quantized disables the action instead of failing.
            if (cat != null)
                return cat.canRemoveGroupingLevelFor(target);
        }
        return false;
    }
}
