/*
 * Backs a toggle that shows or hides the data-browser tool pane of a model document frame.
 * getValue reports whether the pane is showing and setValue shows or hides it. isEnabled allows
 * the toggle only when the frame has a model whose aggregated data-source manager can get data
 * sources.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.iapi.QInternalModelDocumentFrame;
import com.subx.general.ui.api.actions.AbstractContextInspectorAction;
import com.subx.general.ui.api.actions.context.IActionContext;

public class ShowDataBrowserPaneAction extends AbstractContextInspectorAction<Boolean>
{
	public static final String cDataBrowserToolPane = "data-browser-toolpane"; //$NON-NLS-1$

	@Override
	public Boolean getValue(IActionContext context)
	{
		QModelDocumentFrame frame = context.getInterface(QModelDocumentFrame.class);
		// A context with no model document frame reads as hidden rather than failing.
		return (frame != null && frame.isToolPaneShowing(cDataBrowserToolPane));
	}

	@Override
	public void setValue(IActionContext context, Boolean value)
	{
		QModelDocumentFrame frame = context.getInterface(QModelDocumentFrame.class);
		frame.setToolPaneShowing(value, cDataBrowserToolPane);
	}

	@Override
	protected boolean isEnabled(IActionContext context)
	{
		QInternalModelDocumentFrame frame = context.getInterface(QInternalModelDocumentFrame.class);
		// The null checks come before the manager lookup, so a frame without a model gives false.
		return (frame != null && frame.getModel() != null && XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()).canGetDataSources());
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
