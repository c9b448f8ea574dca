// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.iapi;

import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;

import java.util.List;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Chooses what an update does with items whose value is no longer in the source.
 */
public class UpdateBehaviorWidget extends UpdatablePanel
{
    private static final long serialVersionUID = 1L;

    /**
     * @param action reads and writes the matrix's update behaviour
     */
    public UpdateBehaviorWidget(AbstractInspectorAction<UpdateBehavior> action)
    {
        super(new MigLayout("insets 0"));
        action.setCurrentOptions(List.of(UpdateBehavior.values()));
        ComboBox<UpdateBehavior> combo = new ComboBox<>(action);
        combo.setLabelProvider(UpdateBehaviorWidget::getLabel);
        add(new JLabel("Items no longer in the data:"));
        add(combo, "pushx, growx");
        addUpdatable(action);
        update();
    }

    private static String getLabel(UpdateBehavior behavior)
    {
        if (behavior == null)
        {
            return "";
        }
        switch (behavior)
        {
            case REMOVE_ITEMS:
                return "Remove them";
            case KEEP_ALL:
                return "Keep them";
            default:
                return behavior.name();
        }
    }
}
