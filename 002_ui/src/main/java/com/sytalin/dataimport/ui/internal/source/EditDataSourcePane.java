package com.sytalin.dataimport.ui.internal.source;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.dataimport.core.api.IAggregatedDataSourceProducer;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.ReturnState;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.DialogState;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.general.ui.iapi.widgets.RadioButton;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * UI Pane for managing the data source
 * 
 *
 */
public class EditDataSourcePane extends DataSourceConfigurationPane {

	/**
	 * Static method to create a subx dialog and show a configuration pane
	 * @param parent
	 * @param frame
	 * @param matrix
	 * @param dataSource
	 * @param callback
	 */
	public static void showEditDataSourceConfigurationPane(
			final Component parent,
			final QModelDocumentFrame frame,
			final QMatrix matrix,
			final IAggregatedDataSource dataSource,
			EditCallBack callback) {
	   	// The dialog is modal, so setVisible below blocks until it closes. It is owned by the
	   	// document frame when one is given, otherwise by the caller's component.
	   	final SubxDialog dialog = SubxDialog.createDialog(frame != null ? frame.getFrame() : parent, MessageFormat.format(Messages.getString("DataSourceConfigurationPane.DialogTitle"), dataSource.getLabel()), true); //$NON-NLS-1$
	   	
	   	try {
				// A null matrix means a new matrix, and then no aggregation interface is looked
				// up.
				final QAggregationMatrix aggMatrix = matrix == null ? null : matrix.getInterface(QAggregationMatrix.class);
				
				// An IllegalArgumentException thrown while the pane is being built is shown as a
				// message, and no dialog is displayed.
				EditDataSourcePane pane = new EditDataSourcePane(frame, dataSource, matrix, extract2DDataSource(dataSource, aggMatrix), dataSource.getLabel(), callback);
				pane.setDialog(dialog);
		    		dialog.setContentPane(pane);
		    		dialog.setMinimumSize(new Dimension(600, 300));
		    		dialog.pack();
		    		dialog.centerToOwner();
		    		dialog.setVisible(true);
	 	} catch ( IllegalArgumentException e) {
	 		SOptionPane.showMessageDialog(parent, "Unable to create a configuration panel for " + dataSource.getLabel()); //$NON-NLS-1$
		}
	}

	protected boolean currentMatrixOnly = false;
	
	/**
	 * Top-level panel to configure a DataSource.
	 * 
	 * @param parent -
	 *            parent document frame
	 * @param matrix - matrix to add the data to, or null if a new matrix 
	 * @param dataSource -
	 *            data source to configure
	 * @param twoDdataSource - configuration information from existing data source
	 * @param name - name for matrix or CSV source based on original name, or null if a new matrix
	 */
	public EditDataSourcePane(
			final QModelDocumentFrame parent, final IAggregatedDataSource dataSource, final QMatrix matrix,
			ITwoDimensionalDataSource twoDdataSource,
			final String name, EditCallBack callback) {
		// Edits go to a copy made against the frame's model, so the original source is untouched
		// until OK. parent is dereferenced here and must be non-null.
		super(parent, matrix, dataSource, twoDdataSource.copy(parent.getModel()), name);
		
		// Kept so performOKAction can tell whether the edited configuration differs from it.
		original = twoDdataSource;

		this.callback = callback;
	}

	@Override
	protected String getProgressMessage() {
		return Messages.getString("DataSourceConfigurationPane.UpdateTaskMsg");
	}
	

	/**
	 * Check for a source that has been changed but is still referenced by other matrices.
	 */
	public void performOKAction() {
		// A new matrix or a renamed source always counts as changed, and the configuration
		// comparison is skipped.
		boolean changed = matrix == null || !Objects.equals(dataSourceName, dataSource.getLabel());
		
		if (!changed) {
			// Compare the original configuration with the edited one
			XTwoDimensionalDataSourceConfiguration originalConfig = XTwoDimensionalDataSourceConfiguration.create();
			// Both configurations are stored against the same model, so equals compares like with
			// like.
			original.storeConfiguration(originalConfig, matrix.getModel());
			XTwoDimensionalDataSourceConfiguration newConfig = XTwoDimensionalDataSourceConfiguration.create();
			getDataSource().storeConfiguration(newConfig, matrix.getModel());
			changed = !originalConfig.equals(newConfig);
		}
		
		if (changed) {
			// With no matrix, or at most one reference to the source, there is no other matrix to
			// ask about, so the edit is applied directly.
			if (matrix == null || AggregatedDataSourceManager.getManager(matrix.getModel()).getReferences(dataSource).size() <= 1) {
				super.performOKAction();
				return;
			}
			
	        DialogState state = showReplacePrompt();
	        
	        if (state.result == ReturnState.State.Cancel) {
	        	return;
	        }
	        
	        // showReplacePrompt always stores the radio choice in the state value. performOKAsync
	        // reads the field later.
	        currentMatrixOnly = (Boolean) state.value;
	        
	        if (currentMatrixOnly) {
		    	    String name = (String) SOptionPane.showInputDialog(
		    	    		this,
		    	    		Messages.getString("EditDataSourcePane.NamePrompt"), //$NON-NLS-1$
		    	    		Messages.getString("EditDataSourcePane.NameInputTitle"), //$NON-NLS-1$
		    	    		JOptionPane.QUESTION_MESSAGE, null, 
		    	    		null, dataSourceName);
	
		    	    	// Cancelling the name input aborts the whole OK. An empty name keeps the
		    	    	// current name.
		    	    	if (name == null) {
		    	    		return;
		    	    	}

		    	    	if (name.length() > 0) {
		    	    		dataSourceName = name;
		    	    	}
	        }
			super.performOKAction();
		} else {
			// Nothing changed, so no update operation runs.
			afterOK();
		}
	}

	/**
	 * Handle the actual creation of the configured data source. 
	 * 
	 * @throws IOException
	 */
	@Override
	protected void performOKAsync() throws IOException {
		// Runs as one operation under the undo name. Throwing OperationCanceledException inside it
		// aborts the operation.
		modelFrame.perform(
				Messages.getString("DataSourceConfigurationPane.UpdateSourceUndoName"), //$NON-NLS-1$
			(VoidOperation) () -> {
				ITwoDimensionalDataSource data2dSource = getDataSource();
					try {
						// Loading the data first means a failing source throws before dataSource
						// is replaced.
						data2dSource.getData(null);
				
						if (currentMatrixOnly) {
					        	// Create a new source for just this one matrix
				        	if ( data2dSource instanceof IAggregatedDataSourceProducer) {
				        		// A separate source is created, so other matrices keep referring
				        		// to the old one.
				        		dataSource = ((IAggregatedDataSourceProducer) data2dSource).createDataSource();
				        	} else {
				        		 dataSource = dataSource.clone();
				        	}
						} else {
						    	// Modify the same source wherever it is referenced
							if ( data2dSource instanceof IAggregatedDataSourceProducer) {
								// apply may return a different instance, so dataSource is
								// reassigned.
								dataSource = ((IAggregatedDataSourceProducer) data2dSource).apply(dataSource);
							}
						}
					
						// Notifications are held back through setDataSource, refresh and relabel,
						// and released once at the end. The error path releases them too, so keep
						// every exit paired with this call.
						dataSource.setSuppressNotification(true, false);
					
						if ( dataSource instanceof XTwoDimensionalDataAggregatedDataSource) {
								((XTwoDimensionalDataAggregatedDataSource)dataSource).setDataSource(data2dSource);
						}
						
						dataSource.refresh();
		
						dataSource.setLabel(dataSourceName);
						dataSource.setSuppressNotification(false, true);
					
						callback.callback(dataSource, currentMatrixOnly);
					
					} catch (Exception e) {
						// Releases the suppression on failure. The second argument is false here,
						// where the success path passes true.
						dataSource.setSuppressNotification(false, false);
					
						handleError(e);
						throw new OperationCanceledException();
					} 
	
			});
	}

	private DialogState showReplacePrompt()
	{
	    final SubxDialog dialog = SubxDialog.createDialog(
	    		this, 
	    		Messages.getString("EditDataSourcePane.SourceChangedTitle"), //$NON-NLS-1$
	    		true);
	    final DialogContentPane pane = new DialogContentPane(dialog);
	    pane.setBorder(new EmptyBorder(5, 10, 10, 10));

	    PromptPanel contents = new PromptPanel();
	    pane.add(contents, "Center"); //$NON-NLS-1$
	    pane.add(pane.createButtonPanel(), "South"); //$NON-NLS-1$
	    dialog.setContentPane(pane);
	    dialog.pack();
	    dialog.centerToOwner();
	    dialog.setVisible(true);
	    // Read after the modal dialog has closed, so it holds the last radio choice even when the
	    // dialog was cancelled.
	    dialog.getDialogState().value = contents.currentMatrixOnly;
	    
	    return dialog.getDialogState();
	}
	
	private final class PromptPanel extends UpdatablePanel {
	    boolean currentMatrixOnly = false;

		private PromptPanel() {
			setLayout(new MigLayout("insets dialog, gapy 6")); //$NON-NLS-1$

			String message = MessageFormat.format(Messages.getString("EditDataSourcePane.SourceChangedMsg"), dataSource.getLabel()); //$NON-NLS-1$
	        message += Messages.getString("EditDataSourcePane.SourceChangedQuestion"); //$NON-NLS-1$
	        JTextArea area = UIUtilities.createNonInteractiveTextArea(this, message);
	        area.setSize(400, 200);

	        add(area, "w :400:, growx, pushx, growy, pushy, wrap 10"); //$NON-NLS-1$
	        
			// Both buttons share one flag and their getters are complements, so exactly one shows
			// as selected.
			add(new RadioButton(new ValueAction(Messages.getString("EditDataSourcePane.OptionMatrixOnly"), //$NON-NLS-1$
					()->currentMatrixOnly,(v)->currentMatrixOnly=true)), "wrap"); //$NON-NLS-1$
			add(new RadioButton(new ValueAction(Messages.getString("EditDataSourcePane.OptionAllMatrices"), //$NON-NLS-1$
					()->!currentMatrixOnly,(v)->currentMatrixOnly=false)), "wrap"); //$NON-NLS-1$

			update();
		}
	}


	public interface EditCallBack {

		/**
		 * Operation callback to handle the data source
		 * 
		 * @param dataSource configured data source
		 * @param currentMatrixOnly true to only apply to the outline "current" matrix, does not apply if matrix was null
		 */
		void callback(IAggregatedDataSource dataSource, boolean currentMatrixOnly);
		
	}
	protected EditCallBack callback;
	protected ITwoDimensionalDataSource original;


	
}
