/*
 * Toggles the data-import matrix view between normal display and its configuration mode, and keeps
 * the action's icon, name, tooltip and enabled state in step with that mode. update picks one of
 * two appearances through configureAction: the configure look while the view is not configuring,
 * and the done look while it is. performAction then either finishes or starts configuration on the
 * same view taken from the action context.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.dataimport.ui.internal.matrix.DataImportMatrixViewUI;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

public class ToggleConfigureDataMatrixAction extends AbstractContextAction
{

	@Override
	public void performAction(IActionContext context, XActionEvent event)
	{
		DataImportMatrixViewUI matrixView = getMatrixView(context);
		if (matrixView != null)
		{
			// While configuring, a press ends configuration; otherwise it starts configuration
			// only if the view allows it, so a press with no view or a refused start does nothing.
			if (matrixView.isShowingDataImportConfiguration())
				matrixView.doneWithConfiguration();
			else if (matrixView.canShowDataImportConfiguration())
				matrixView.showDataImportConfiguration();
		}
	}

	@Override
	public void update(XAction action, IActionContext context)
	{
		DataImportMatrixViewUI matrixView = getMatrixView(context);
		// With no view or no data source the action shows the configure look but disabled; while
		// configuring, the done look is always enabled.
		if (matrixView == null || matrixView.getDataSource() == null)
			configureAction(action, true, false);
		else if (matrixView.isShowingDataImportConfiguration())
			configureAction(action, false, true);
		else
			configureAction(action, true, matrixView.canShowDataImportConfiguration());
	}

	private void configureAction(XAction action, boolean toConfigure, boolean enabled)
	{
		// toConfigure picks the look, while enabled is set separately so either look can be greyed
		// out.
		if (toConfigure)
		{
			action.setIcon(Images.instance().getIcon("DataImportConfig_20.png")); //$NON-NLS-1$
			action.setTooltip(Messages.getString("ToggleConfigureDataMatrixAction.ConfigureTooltip")); //$NON-NLS-1$
			action.setName(Messages.getString("ToggleConfigureDataMatrixAction.ConfigureName")); //$NON-NLS-1$
		}
		else
		{
			action.setIcon(Images.instance().getIcon("DataImportDone_20.png")); //$NON-NLS-1$
			action.setTooltip(Messages.getString("ToggleConfigureDataMatrixAction.DoneTooltip")); //$NON-NLS-1$
			action.setName(Messages.getString("ToggleConfigureDataMatrixAction.DoneName")); //$NON-NLS-1$
		}
		action.setEnabled(enabled);
	}

	DataImportMatrixViewUI getMatrixView(IActionContext context)
	{
		return context.getInterface(DataImportMatrixViewUI.class);
	}

	@Override
	public boolean runInTransaction()
	{
		return false;
	}

	@Override
	public boolean runSynchronously()
	{
		return true;
	}

}
