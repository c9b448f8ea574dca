/*
 * Builds the modal dialog in which the user picks a category and a summarizer factory for an
 * aggregation field, tunes the summarizer, and gets back a DescriptorInfo, or null if the dialog
 * was not accepted. Two static entry points cover a first drop, where the category can be chosen,
 * and the editing of an existing summarizer, where the category is fixed. Both go through
 * configure. The constructor builds a setup panel for every available factory in advance. The
 * summarizer combo then calls setSummarizerType, which swaps the visible panel in the shared
 * contents holder. performOKAction reads the chosen category and the current panel and stores the
 * result in the dialog state. configure reads that state once the dialog closes.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.AggregatorSetupPanelRegistry;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.MigButtonPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ImportDescriptorSetupPanel extends DialogContentPane {

    /**
     * Pairs the chosen category with the configured summarizer. performOKAction stores it as the
     * dialog state's value.
     */
    public static class DescriptorInfo {
        public QQuantizedCategory category;
        public ISummarizer prototypeSummarizer;

        public DescriptorInfo(QQuantizedCategory category, ISummarizer prototypeSummarizer) {
            super();
            this.category = category;
            this.prototypeSummarizer = prototypeSummarizer;
        }

    }

    /**
     * The setup panel now shown. setSummarizerType replaces it, and performOKAction and
     * canPerformOKAction read from it.
     */
    IAggregatorSetupPanel summarizerSetup;
    /**
     * One setup panel per available factory, keyed by factory and filled completely before the
     * first setSummarizerType call. A factory that is not in this map has no panel to show.
     */
    private Map<ISummarizer.Factory<?>, IAggregatorSetupPanel> summarizerPanels;
    /**
     * Stays null until the constructor builds it. setSummarizerType relies on this to skip the
     * layout work during its first call.
     */
    private JComponent contents;

    private QQuantizedCategory category;
    private ISummarizer.Factory<?> summarizerFactory;

    /**
     * Determine the category and summarizer for an initial drop.
     * 
     * @return the configuration or null if cancelled
     */
    public static DescriptorInfo configureDescriptorForInitialDrop(Component parent,
            IAggregationField field, List<QQuantizedCategory> categories, List<ISummarizer.Factory<?>> availableSummarizers,
            ISummarizer.Factory<?> defaultSummarizer) {

        SubxDialog dialog = SubxDialog.createDialog(parent, Messages.getString("ImportDescriptorSetupPanel.ConfigureTitle"), true);
        ImportDescriptorSetupPanel pane = new ImportDescriptorSetupPanel(dialog,
                field,
                categories,
                availableSummarizers,
                defaultSummarizer,
                null,
                true);
        return configure(dialog, pane);

    }

    public static DescriptorInfo configureExistingDescriptor(Component parent, IAggregationField field,
            QQuantizedCategory category, List<ISummarizer.Factory<?>> availableSummarizers,
            ISummarizer currentSummarizer) {
        // Finds the factory whose created test accepts the current summarizer. The first match
        // wins. If none matches, an exception is thrown, because the constructor needs that
        // factory as its default key into summarizerPanels.
        ISummarizer.Factory<?> currentSummarizerFactory = availableSummarizers.stream()
                                                                              .filter(f -> f.created(currentSummarizer))
                                                                              .findFirst()
                                                                              .orElseThrow(() -> new RuntimeException("Existing summarizer not in list of available summarizers"));

        SubxDialog dialog = SubxDialog.createDialog(parent, Messages.getString("ImportDescriptorSetupPanel.ConfigureTitle"), true);
        // Passing a one-element category list together with initialDrop false means no category
        // combo is shown and the matching factory's panel starts from the existing summarizer.
        ImportDescriptorSetupPanel pane = new ImportDescriptorSetupPanel(dialog,
                field,
                Collections.singletonList(category),
                availableSummarizers,
                currentSummarizerFactory,
                currentSummarizer,
                false);
        return configure(dialog, pane);
    }

    /**
     * Packing and then fixing the minimum size to the packed size stop the dialog from shrinking
     * below its content.
     */
    private static DescriptorInfo configure(SubxDialog dialog, ImportDescriptorSetupPanel pane) {
        dialog.setContentPane(pane);
        dialog.pack();
        dialog.centerToOwner();
        dialog.setMinimumSize(dialog.getSize());

        dialog.setVisible(true);

        // The state is read right after setVisible returns, so this depends on that call blocking
        // until the dialog closes. Only an OK result gives back the stored value. An invalid
        // setup, which performOKAction marks as Cancel, gives null.
        return dialog.getDialogState().result == ReturnState.State.OK
                ? (DescriptorInfo) dialog.getDialogState().value
                : null;

    }

    public ImportDescriptorSetupPanel(SubxDialog dialog, IAggregationField field, List<QQuantizedCategory> categories,
            List<ISummarizer.Factory<?>> availableSummarizers, ISummarizer.Factory<?> defaultSummarizer,
            ISummarizer currentSummarizer,
            boolean initialDrop) {
        super(dialog, new MigLayout("insets dialog, gapy 6"));

        // Gives the dialog a new state object, which performOKAction later fills with the result
        // and the value.
        dialog.setDialogState(new DialogState(null));

        summarizerPanels = new HashMap<>(availableSummarizers.size());
        for (ISummarizer.Factory<?> factory : availableSummarizers) {
            // In a first drop, and for any factory that did not create the current summarizer, a
            // fresh instance is configured. Otherwise the existing summarizer is used, so its
            // panel shows the current settings. For example, when editing with factories A and B
            // where B created the summarizer, A's panel gets A.create() and B's panel gets the
            // existing summarizer.
            ISummarizer prototype = (initialDrop || !factory.created(currentSummarizer))
                    ? factory.create()
                    : currentSummarizer;
            IAggregatorSetupPanel summarizerSetup = AggregatorSetupPanelRegistry.instance()
                                                                                .getSummarizerSetupPanel(prototype,
                                                                                        initialDrop);
            // If the registry has no panel for this summarizer, EmptySetupPanel is used, so every
            // factory still has a panel and later lookups are not null.
            if (summarizerSetup == null) {
                summarizerSetup = new EmptySetupPanel();
            }
            summarizerSetup.setup(field, prototype, false);
            summarizerPanels.put(factory, summarizerSetup);
        }

        // The first category is the default, and when editing it is the only one. An empty list
        // fails here.
        this.category = categories.get(0);
        // The category combo exists only for a first drop. Its setter writes straight into the
        // category field that performOKAction reads.
        if (initialDrop) {
            ComboBox<QQuantizedCategory> categoryCombo = new ComboBox<>(new ValueAction<>(
                    () -> category,
                    v -> category = v,
                    () -> categories));
            add(new JLabel(Messages.getString("ImportDescriptorSetupPanel.CategoryLabel")));
            add(categoryCombo, "pushx, growx, wrap");
        }

        // At this point contents is still null, so this call only sets summarizerFactory and
        // summarizerSetup. That makes summarizerSetup non-null for the contents.add call below.
        setSummarizerType(defaultSummarizer);

        ValueAction<ISummarizer.Factory<?>> summarizerAction = new ValueAction<ISummarizer.Factory<?>>(
                () -> this.summarizerFactory,
                this::setSummarizerType,
                () -> availableSummarizers)
        .setEnabler(() -> !this.category.getQuantizedField().getField().isPrimaryKey());
        ComboBox<ISummarizer.Factory<?>> summarizerCombo = new ComboBox<>(summarizerAction);
        summarizerCombo.setLabelProvider(IFactory::getLabel);

        add(new JLabel(Messages.getString("ImportDescriptorSetupPanel.SummarizerLabel")));
        add(summarizerCombo, "pushx, growx, wrap");

        contents = new JPanel(new MigLayout("insets 0"));
        // Sizing the holder to the largest panel keeps the dialog from resizing when the user
        // switches summarizers.
        contents.setPreferredSize(calculatePreferredSize(contents.getInsets()));
        contents.add(this.summarizerSetup.getComponent(), "push, grow");
        add(contents, "spanx, push, grow, wrap");

        AbstractSubxAction[] actionArr = { createOKAction(), createCancelAction() };
        add(new MigButtonPanel.HorizontalButtonPanel(actionArr, 0, false, "ok, cancel"), "alignx right, aligny bottom, spanx, pushx, growx, pushy 1, gaptop 10");

        update();
    }

    /**
     * The factory must be one of availableSummarizers, or the panel lookup returns null. The swap
     * work is done only after the constructor has created contents.
     */
    private void setSummarizerType(ISummarizer.Factory<?> factory) {
        this.summarizerFactory = factory;
        this.summarizerSetup = summarizerPanels.get(factory);
        if (contents != null) {
            contents.removeAll();
            contents.add(this.summarizerSetup.getComponent(), "push, grow");
            contents.revalidate();
            contents.repaint();
            update();
        }
    }

    /**
     * Figure out what our preferred size is - the max of all preferred sizes.
     */
    private Dimension calculatePreferredSize(Insets insets) {
        // Takes the largest width and the largest height separately. For example, panels of
        // 200x100 and 300x80 give 300x100, before the insets are added.
        Dimension size = new Dimension();
        for (IAggregatorSetupPanel panel : summarizerPanels.values()) {
            Dimension d = panel.getComponent().getPreferredSize();
            size.width = Math.max(size.width, d.width);
            size.height = Math.max(size.height, d.height);
        }
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;

        return size;
    }

    @Override
    public void performOKAction() {
        // The dialog is closed either way. A setup that is not valid records Cancel, so configure
        // returns null even though a value is still stored.
        dialog.getDialogState().result = summarizerSetup.isValidSetup()
                ? ReturnState.State.OK
                : ReturnState.State.Cancel;
        // A primary-key field always gets the field's identity summarizer, whatever the panel
        // holds.
        ISummarizer summarizer = category.getQuantizedField().getField().isPrimaryKey()
                ? category.getQuantizedField().getField().createIdentitySummarizer()
                : (ISummarizer) summarizerSetup.getAggregator();
        dialog.getDialogState().value = new DescriptorInfo(category,
                summarizer);
        dialog.setVisible(false);
        dialog.dispose();
    }

    @Override
    public boolean canPerformOKAction() {
        return summarizerSetup.isValidSetup();
    }

    private class EmptySetupPanel extends JPanel implements IAggregatorSetupPanel {

        @Override
        public void setup(IAggregationField field, Object aggregator, boolean initialDrop) {
        }

        @Override
        public boolean isValidSetup() {
            return true;
        }

        @Override
        public Object getAggregator() {
            return summarizerFactory.create();
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

    }

}
