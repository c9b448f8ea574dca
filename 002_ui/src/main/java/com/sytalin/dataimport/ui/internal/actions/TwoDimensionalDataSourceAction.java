/*
 * Menu action that opens the pane for creating a two-dimensional data source from one provider.
 * setup must run first: it reads the provider from the settings map under DATA_SOURCE_PROVIDER_KEY
 * and derives the action's name, mnemonic and tooltip from it. performAction later passes that
 * same provider to CreateDataSourcePane, and isEnabled gates the action on the frame and on a
 * permission check.
 */
package com.sytalin.dataimport.ui.internal.actions;

import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.dataimport.core.api.DataSourceProvider;
import com.sytalin.dataimport.core.internal.TwoDimensionalDataSourceProvider;
import com.sytalin.dataimport.ui.internal.source.CreateDataSourcePane;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.QActionUtils;
import com.sytalin.ui.internal.general.ModelFrame;
import com.subx.general.core.iapi.config.ConfigurationException;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.Map;

public class TwoDimensionalDataSourceAction extends AbstractContextAction
{
	public static final String DATA_SOURCE_PROVIDER_KEY = "DATA_SOURCE_PROVIDER";
	   private DataSourceProvider<ITwoDimensionalDataSource> dataSourceProvider;

	   @SuppressWarnings("unchecked")
	   @Override
	   public void setup(XAction action, Map<String, Object> settings) throws ConfigurationException
	   {
	      // The unchecked cast takes the settings value as a provider of two-dimensional sources;
	      // performAction later casts the same object to TwoDimensionalDataSourceProvider.
	      dataSourceProvider = (DataSourceProvider<ITwoDimensionalDataSource>)settings.get(DATA_SOURCE_PROVIDER_KEY);
	      action.setName(dataSourceProvider.getLabel());
	      // The mnemonic is the first code point of the label, so a label "Text file" gives 'T'.
	      action.setMnemonicKey(dataSourceProvider.getLabel().codePointAt(0));
	      String description = dataSourceProvider.getDescription();
	      // Only one trailing period is dropped: "Reads a CSV file." becomes "Reads a CSV file",
	      // while "Wait.." keeps one period.
	      if (description.endsWith("."))
	         description = description.substring(0, description.length() - 1);
	      action.setTooltip(description);
	   }

	   @Override
	   protected boolean isEnabled(IActionContext context)
	   {
	      QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
	      // Enabled only when a model frame exists, that frame can insert a table, and the model's
	      // data-source manager passes the add-data-source permission check.
	      return (frame != null  &&  ((ModelFrame)frame).canInsertTable()
	    		  &&  XAggregatedDataSourceManager.cCanAddDataSource.checkPermission(XAggregatedDataSourceManager.cFactory.getManager(frame.getModel()),null));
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


	   @Override
	   public void performAction(IActionContext context, XActionEvent event)
	   {
	      QModelDocumentFrame frame = QActionUtils.cInstance.getModelFrame(context);
	      // Without a model frame in the context the action does nothing.
	      if (frame != null)
	         CreateDataSourcePane.showDataSourceConfigurationPane(frame.getFrame(), frame, (TwoDimensionalDataSourceProvider)dataSourceProvider);
	   }

}
