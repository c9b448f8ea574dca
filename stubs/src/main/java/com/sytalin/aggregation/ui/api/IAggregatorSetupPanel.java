// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.api;

import com.subx.general.core.api.ReturnState;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;

import java.awt.Component;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that sets up a summarizer or quantizer that has settings, such as the size of the
 * ranges a quantizer makes.
 */
public interface IAggregatorSetupPanel
{
    /**
     * Shows the settings of the aggregator for the field.
     *
     * @param aggregator the summarizer or quantizer to set up; the panel works on it
     * @param initialDrop whether the aggregator is new, made for a field just dropped
     */
    void setup(IAggregationField field, Object aggregator, boolean initialDrop);

    /**
     * @return whether the settings shown can be applied
     */
    boolean isValidSetup();

    /**
     * @return the aggregator with the settings shown
     */
    Object getAggregator();

    JComponent getComponent();

    /**
     * Shows setup panels in dialogs.
     */
    final class Utilities
    {
        private Utilities()
        {
        }

        /**
         * @return whether a setup panel is registered for the aggregator's kind
         */
        public static boolean needsSetup(Object aggregator)
        {
            return AggregatorSetupPanelRegistry.instance().getSetupPanel(aggregator, false) != null;
        }

        /**
         * Lets the user set up the summarizer in a dialog; without a panel for its kind it is taken
         * as it is.
         *
         * @return the field with the summarizer set up, or null when the user cancelled
         */
        public static SummarizedField setupSummarizer(Component parent, IAggregationField field, ISummarizer summarizer,
            boolean initialDrop)
        {
            Object result = setup(parent, field, summarizer, initialDrop);
            return result == null ? null : new SummarizedField(field, (ISummarizer)result);
        }

        /**
         * Lets the user set up the quantizer in a dialog; without a panel for its kind it is taken
         * as it is.
         *
         * @param allowRemove whether the dialog may leave the field unmapped; without a panel
         *        there is nothing to choose
         * @return the field with the quantizer set up, or null when the user cancelled
         */
        public static QuantizedField setupQuantizer(Component parent, IAggregationField field, IQuantizer quantizer,
            boolean initialDrop, boolean allowRemove)
        {
            Object result = setup(parent, field, quantizer, initialDrop);
            return result == null ? null : new QuantizedField(field, (IQuantizer)result);
        }

        private static Object setup(Component parent, IAggregationField field, Object aggregator, boolean initialDrop)
        {
            IAggregatorSetupPanel panel = AggregatorSetupPanelRegistry.instance().getSetupPanel(aggregator, initialDrop);
            if (panel == null)
            {
                return aggregator;
            }
            panel.setup(field, aggregator, initialDrop);
            SubxDialog dialog = SubxDialog.createDialog(parent, field.getLabel(), true);
            dialog.setDialogState(new DialogState(null));
            DialogContentPane pane = new DialogContentPane(dialog, new MigLayout("insets dialog"))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean canPerformOKAction()
                {
                    return panel.isValidSetup();
                }
            };
            pane.add(panel.getComponent(), "grow, push, wrap");
            pane.add(pane.createButtonPanel(), "alignx right, growx, pushx");
            dialog.setContentPane(pane);
            dialog.pack();
            dialog.centerToOwner();
            dialog.setVisible(true);
            return dialog.getDialogState().result == ReturnState.State.OK ? panel.getAggregator() : null;
        }
    }
}
