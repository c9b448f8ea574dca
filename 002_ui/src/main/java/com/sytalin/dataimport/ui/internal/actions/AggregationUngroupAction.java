/*
 * Removes a group, but when the target group belongs to a quantized category that gives a grouping
 * field for it, it asks the user to confirm and removes that grouping level through
 * RemoveGroupingLevelAction instead of the plain group removal.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.internal.actions.NodeRemoveGroupAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.swing.SOptionPane;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class AggregationUngroupAction extends NodeRemoveGroupAction {
  private RemoveGroupingLevelAction delegateAction = new RemoveGroupingLevelAction();

  /**
   * The delegate is used only to find the target group. Null means there is no target, the
   * category is not quantized, or it returns no field for that group.
   */
  private QuantizedField getGroupingField(IActionContext context) {
    QGroup target = delegateAction.getTargetGroup(context);
    if (target != null) {
      QQuantizedCategory cat = target.getCategory().getInterface(QQuantizedCategory.class);
      if (cat != null) {
        return cat.getFieldForGroup(target);
      }
    }

    return null;
  }

  @Override
  public void performAction(IActionContext context, XActionEvent event) {
    QuantizedField groupingField = getGroupingField(context);
    if (groupingField == null) {
      // Grouping is not in use
      super.performAction(context, event);
    } else {
      // Only OK runs the delegate; cancelling or closing the dialog leaves the grouping as it was.
      if (JOptionPane.OK_OPTION == SOptionPane.showConfirmDialog(
          QActionUtils.cInstance.getModelFrame(context).getFrame(),
          MessageFormat.format(Messages.getString("AggregationUngroupAction_RemoveGroupingLevelConfirmation"),
              groupingField.getLabel()),
          Messages.getString("AggregationUngroupAction_RemoveGroupingLevelTitle"),
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE)) {
        delegateAction.performAction(context, event);
      }
    }
  }

  @Override
  protected boolean isEnabled(IActionContext context) {
    // Enablement makes the same choice as performAction, so it is taken from whichever path the
    // action would run.
    return getGroupingField(context) == null
        ? super.isEnabled(context)
        : delegateAction.isEnabled(context);
  }
}
