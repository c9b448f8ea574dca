package com.sytalin.dataimport.ui.iapi.source;

import com.subx.general.core.api.IAllowedListManager;
import com.subx.general.core.api.SubxURL;
import com.subx.general.core.iapi.util.AllowedListProvider;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.FileOrURLSelector;

/**
 * File or URL selector restricted by the data source allowed list.
 */
public class DataSourceFileOrURLSelector extends FileOrURLSelector {


	/**
	 * Constructor for DataSourceFileOrURLSelector.
	 * @param browseAction the browse action to open the file selection dialog
	 * @param filePatternString File pattern string for filtering files (e.g. (?i).*\.txt)
	 * @param fileDescription File description for filter within browse dialog (e.g. "Text Files")
	 * @param allowAllFiles If <code>true</code>, an "All Files" choice is provided in the
	 *             browse file dialog otherwise only files matching the filter are shown.
	 */
	public DataSourceFileOrURLSelector(AbstractInspectorAction<SubxURL> browseAction,
			String filePatternString, String fileDescription, boolean allowAllFiles) {
		super(browseAction, filePatternString, fileDescription, allowAllFiles);
		// The file field and the URL field share the same data source allowed list, so entries
		// typed into either are checked against one list.
		IAllowedListManager allowedListMgr = AllowedListProvider.getInstance().getDataSourceAllowedListManager();
		fileField.allowedList(allowedListMgr);
		urlField.allowedList(allowedListMgr);
		selectorBox.setToolTipText(Messages.getString("DataSourceFileOrURLSelector.SelectTip")); //$NON-NLS-1$
	}

	/**
	 * @see com.subx.general.ui.api.widgets.FileOrURLSelector#validateURLOnEveryKeystroke()
	 */
	@Override
	protected boolean validateURLOnEveryKeystroke() {
		// Turns off per-keystroke URL validation, so a half-typed URL is not validated on every
		// key press.
		return false;
	}
}
