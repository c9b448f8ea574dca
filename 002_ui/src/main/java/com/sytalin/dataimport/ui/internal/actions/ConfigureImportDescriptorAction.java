/*
 * Lets the user change the summarizer behind an existing import descriptor of a quantized
 * category. performAction opens the setup panel preset with the field's available summarizers and
 * its current summarizer. Unless the choice is cancelled, unchanged or has a label that clashes
 * with another descriptor, it applies the new summarizer to the category in a named operation run
 * in the background. isEnabled defers to an ImportDescriptor built from the same context.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.dataimport.ui.internal.matrix.ImportDescriptorSetupPanel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Configure an existing import descriptor.
 */
public class ConfigureImportDescriptorAction extends AbstractContextAction {
	@Override
	public void performAction(final IActionContext context, final XActionEvent event) {
		final QModelDocumentFrame modelFrame = QActionUtils.cInstance.getModelFrame(context);

		final ImportDescriptor target = new ImportDescriptor(context);
		final QQuantizedCategory cat = target.getCategory();
		final SummarizedField currentField = target.getDescriptorField();

		final List<ISummarizer.Factory<?>> summarizers = currentField.getField().getAvailableSummarizers();

		final ImportDescriptorSetupPanel.DescriptorInfo info =
				ImportDescriptorSetupPanel.configureExistingDescriptor(modelFrame.getFrame(), currentField.getField(), cat, summarizers, currentField.getSummarizer());

		// A null info means the panel gave no result; a summarizer equal to the current one leaves
		// nothing to apply.
		if (info != null) {
			final ISummarizer newSummarizer = info.prototypeSummarizer;

			if (newSummarizer.equals(currentField.getSummarizer())) {
				return;
			}

			final SummarizedField newField = new SummarizedField(currentField.getField(), newSummarizer);

			// The label comparison comes first, so a summarizer that keeps the same label is never
			// refused for matching its own descriptor. A changed label that is already among the
			// category's descriptors is refused with an error naming the label and the category.
			if (!newField.getLabel().equals(currentField.getLabel())
			   && cat.getCategory().getDescriptors().contains(newField.getLabel())) {

				SOptionPane.showMessageDialog(
						modelFrame.getFrame(),
						MessageFormat.format(Messages.getString("ConfigureImportDescriptorAction_UnableToModifyMessage"), newField.getLabel(), cat.getCategory().getName()),
						Messages.getString("ConfigureImportDescriptorAction_UnableToModifyDialogTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			AsyncUtilities.run(
					modelFrame.getFrame(),
					Messages.getString("ConfigureImportDescriptorAction_ProgressTitle"),
					VoidAsyncTask.create(
							() -> context.perform(
									Messages.getString("ConfigureImportDescriptorAction_OpName"),
									(VoidOperation) () -> cat.setItemDescriptorField(currentField, newSummarizer))));
		}
	}

	@Override
	protected boolean isEnabled(final IActionContext context) {
		return new ImportDescriptor(context).canModify();
	}

	/**
	 * The action declares no transaction and synchronous running; the change itself still goes
	 * through context.perform with an operation name.
	 */
	@Override
	public boolean runInTransaction() {
		return false;
	}

	@Override
	public boolean runSynchronously() {
		return true;
	}
}
