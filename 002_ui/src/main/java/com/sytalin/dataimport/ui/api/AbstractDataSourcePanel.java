package com.sytalin.dataimport.ui.api;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.iapi.Platform;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import net.miginfocom.swing.MigLayout;

/**
 * Provides the basis for per-data source configuration panels that let the user
 * configure the data source. The panel does not implement any particular
 * UI — that is up to the subclasses.
 *
 */
public abstract class AbstractDataSourcePanel extends UpdatablePanel {

	/**
	 * Must hold the same value as the insets in cPanelInsets (14 on OS X, 8 elsewhere), so
	 * subclasses that space with this constant line up with the layout margins.
	 */
	public static int PANEL_INSET = Platform.isOSX() ? 14 : 8;
	private static String cPanelInsets = Platform.isOSX() ? "14 14 14 14" : "8 8 8 8";

	/**
	 * Standard constructor.
	 */
	protected AbstractDataSourcePanel() {
		// Same inset on all four sides plus a 6-pixel vertical gap between rows; every subclass
		// starts with this layout.
		setLayout(new MigLayout("insets " + cPanelInsets + ", gapy 6")); //$NON-NLS-1$
	}

	/**
	 * Provide context for the current import operation.
	 *
	 * @param dataSource the selected datasource
	 * @param targetMatrix the target matrix (if import into existing matrix) or
	 *        an existing matrix that stores the configuration (if a new matrix is
	 *        to be created)
	 * @param modelFrame the model frame the operation is going to be carried out
	 *        in
	 */
	public void setup(ITwoDimensionalDataSource dataSource, QMatrix targetMatrix,
			QModelDocumentFrame modelFrame) {
	} // for subclasses

	/**
	 * Provides the configured data source. Should be non-null and return true from
	 * ITwoDimensionalDataSource.canGetData() once the panel is configured.
	 *
	 * @return the selected (and configured) data source.
	 */

	public abstract ITwoDimensionalDataSource getDataSource();

	/**
	 * Determine whether this panel is configured to a level that the import
	 * operation can continue. Implementing subclasses are allowed to override this
	 * method to check whether the current configuration is sufficient for the
	 * operation.
	 *
	 * @return <code>true</code> if the operation can proceed, <code>false</code> if
	 *         the configuration is incomplete or malformed.
	 */
	public boolean canProceed() {
		// The null check must come first, or canGetData() would be called on null. getDataSource()
		// runs twice, so overrides should return the same source on both calls.
		return getDataSource() != null && getDataSource().canGetData();
	}

	/**
	 * Determine whether the data can be imported into the selected matrix.
	 * Subclasses should override this method as appropriate.
	 *
	 * @param targetMatrix
	 *            the target matrix
	 *
	 * @return <code>true</code> if the import can proceed (default).
	 */
	@SuppressWarnings("static-method")
	public boolean canImportInto(QMatrix targetMatrix) {
		// By default any matrix is accepted, including null.
		return true;
	}
}
