package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.datalink.core.iapi.source.jdbc.ConnectionUtilities;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.data.core.api.jdbc.IConnectionConfigurationManager;
import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.subx.jdbc.core.api.XDriverInfo;
import com.subx.jdbc.core.api.XDriverRegistry;
import com.subx.jdbc.core.iapi.DriverInfo;
import com.subx.jdbc.ui.internal.JDBCAddDriverDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Connection chooser: a dropdown of saved connections and drivers, Save and Manage buttons, the
 * connection properties, and an Authenticate button.
 */
public class DatabaseConnectionPanel extends UpdatablePanel {
	
	/**
	 * Group label placed in the dropdown list ahead of the saved connections and ahead of the
	 * drivers.
	 */
	static class Heading {
		String heading;
		
		Heading(String heading) {
			this.heading = heading;
		}
		
		@Override
		public String toString() {
			return heading;
		}
	}
	/**
	 * Marker entry in the dropdown that opens the add-driver dialog. It is never stored as the
	 * selection.
	 */
	static final Object FIND_MORE = new Object() {
		@Override
		public String toString() {
			return Messages.getString("DatabaseConnectionPanel.AddDatabaseLabel");
		}
	};
	
	private HasDatabaseDataSource hasDataSource;
	
	/**
	 * Either a NamedConnection or an XDriverInfo. It can be null when neither the saved name nor
	 * the connection info resolves.
	 */
	private Object connectionObject;
	private XDriverInfo driverInfo;
	private NamedConnection namedConnection;
	/**
	 * Remembered so the save dialog can offer the last selected connection name as its default.
	 */
	private transient String lastConnectionName;
	
	private ConnectionPropertiesPanel connectionPropertiesPanel; // Panel for entering/showing connection properties 
	
	/**
	 * Built on first use and kept. It is set back to null whenever saved connections or drivers
	 * change, so the next read rebuilds it.
	 */
	private List<Object> connectionOptions;
	
	public DatabaseConnectionPanel(HasDatabaseDataSource hasData, QModel model) {
		assert hasData != null;
		
		this.hasDataSource = hasData;
		
		// Resolve the connection name/resolving to a driver if it exists
		String name = hasDataSource.getDataSource().getConnectionName();
		// A saved connection name takes priority. The driver in the connection info is only used
		// when the name is missing or no longer registered.
		if (name != null) {
			connectionObject = IConnectionConfigurationManager.cRegistry.getManager().getConfiguration(name);
			if (connectionObject != null) {
				namedConnection = (NamedConnection) connectionObject;
				driverInfo = hasDataSource.getDataSource().getConnectionInfo().getDriver();
			}
		}
		
		// If there is no connectionobject, look for the driver name
		if (connectionObject == null) {
			// If no connection, see if the driver name is already set and use it to resolve the connection object
			if (hasDataSource.getDataSource().getConnectionInfo() != null) {
				ConnectionInfo connectInfo = hasDataSource.getDataSource().getConnectionInfo();
				// Resolve first so that getDriver below returns the resolved driver.
				ConnectionUtilities.resolveConnection(connectInfo, (QInternalModel) model);
				connectionObject = connectInfo.getDriver();
			}
		}

		setLayout(new MigLayout("insets 0"));
		
		// Assemble the connection options and make the dropdown
		add(new JLabel(Messages.getString("DatabaseConnectionPanel.ConnectLabel")), "split 2"); //$NON-NLS-1$
		
		ConnectionCombo combo = new ConnectionCombo(new ValueAction(
				this::getConnectionObject, this::setConnectionObject, this::getConnectionOptions) 
		);
		combo.setToolTipText(Messages.getString("DatabaseConnectionPanel.connectionSelectTip")); //$NON-NLS-1$
		
		add(combo, "gapx 4, pushx, growx"); //$NON-NLS-1$
		
		SimpleAction saveAction = new SimpleAction(
				Messages.getString("DatabaseConnectionPanel.SaveButton"), this::saveConnection, this::canSaveConnection //$NON-NLS-1$
		);
		saveAction.setTooltip(Messages.getString("DatabaseConnectionPanel.saveTip")); //$NON-NLS-1$
		add(new JButton(saveAction));
		
		SimpleAction manageAction = new SimpleAction(
				Messages.getString("DatabaseConnectionPanel.ManageButton"), this::manageConnections, this::canManageConnections //$NON-NLS-1$
		);
		manageAction.setTooltip(Messages.getString("DatabaseConnectionPanel.manageTip")); //$NON-NLS-1$
		add(new JButton(manageAction), "wrap 5"); //$NON-NLS-1$
		
		// Add the connection properties, done internally in panel to match connection change
		connectionPropertiesPanel = new ConnectionPropertiesPanel(new ValueAction<>(
				this::getConnectionInfo, this::setConnectionInfo
		));
		add(connectionPropertiesPanel, "growx, pushx, growy, pushy, wmin 200");
		
		// Add the authenticate button
		
		SimpleAction authenticate = new SimpleAction(
				Messages.getString("DatabaseConnectionPanel.AuthenticateButton"), this::authenticateConnection, this::canConnect //$NON-NLS-1$
		);
		authenticate.setTooltip(Messages.getString("DatabaseConnectionPanel.authenticateTip")); //$NON-NLS-1$
		add(new JButton(authenticate), "gapy 4, spanx 2, growx, pushy, aligny top, wrap"); //$NON-NLS-1$
		
	}

	/*
	 * Return either a named connection or a driver
	 */
	protected Object getConnectionObject() {
		return connectionObject;
	}
	
	protected void setConnectionObject(Object connexObj) {
		// Leave the current selection unchanged and open the dialog after the combo's selection
		// event finishes. If the dialog picks a driver, it comes back through this method.
		if(connexObj == FIND_MORE) {
			SwingUtilities.invokeLater(this::findMoreDrivers);
			return;
		}
		
		this.connectionObject = connexObj;
		updateConnectionProperties();
	}
	
	private void updateConnectionProperties() {
		QDatabaseDataSource ds = hasDataSource.getDataSource();
		
		// Process the connection name
		if (connectionObject instanceof NamedConnection) {
			namedConnection = (NamedConnection) connectionObject;
			lastConnectionName = namedConnection.getName();
			
			ds.setConnectionName(namedConnection.getName());
			
			ConnectionInfo connectInfo = ds.getConnectionInfo();
			driverInfo = connectInfo.getDriver();
			
		} else {
			
			// Take this connection object as the driver and, if the current url matches the driver, use it as connection info
			driverInfo = (XDriverInfo) connectionObject;
			namedConnection = null;
			ds.setConnectionName(null);

			// Keep the current URL only if the new driver accepts it. Otherwise the connection
			// info is cleared and the user enters it again.
			if(driverInfo != null && driverInfo.acceptsUrl(ds.getUrl())) {
				ds.setConnectionInfo(new ConnectionInfo(ds.getUrl(),  driverInfo));
			} else {
				ds.setConnectionInfo(null);
			}
			
			connectionPropertiesPanel.setDriver(driverInfo);
		}
	}
	
	/*
	 * Return the list of drivers and/or named connections for the combo box
	 */
	protected List<Object> getConnectionOptions() {
		if (connectionOptions == null) {
			List<Object> options = new ArrayList<>();
			
			// Add the saved connections
			IConnectionConfigurationManager manager = IConnectionConfigurationManager.cRegistry.getManager();
		
			List<NamedConnection> connexList = manager.getConfigurations();
			// The saved-connections heading appears only when at least one saved connection
			// exists. The Databases heading always appears.
			if (!connexList.isEmpty()) {
				options.add(new Heading(Messages.getString("DatabaseConnectionPanel.SavedConnexHeading"))); //$NON-NLS-1$
				options.addAll(connexList);				
			}
			
			// Add the drivers
			Collection<? extends XDriverInfo> driversList = XDriverRegistry.cInstance.getDrivers();
			// Case-insensitive order, so "mysql" sorts before "Oracle".
			driversList = driversList.stream().sorted((d1, d2) -> d1.getDriverName().compareToIgnoreCase(d2.getDriverName())).collect(Collectors.toList());
			
			options.add(new Heading(Messages.getString("DatabaseConnectionPanel.DatabasesHeading"))); //$NON-NLS-1$
			// The add-driver entry is always first under the Databases heading.
			options.add(FIND_MORE);
			options.addAll(driversList);
			
			connectionOptions = options;
		}
		
		return connectionOptions;
	}
	

	protected boolean canSaveConnection() {
		return canConnect();
	}
	
	protected void saveConnection() {
		// See if we should overwrite, and whether the name is even valid
		// Ask for the name
		String name = (String) SOptionPane.showInputDialog(this,
				Messages.getString("DatabaseConnectionPanel.NameInputPrompt"), Messages.getString("DatabaseConnectionPanel.NameInputTitle"), JOptionPane.QUESTION_MESSAGE, null, null, lastConnectionName); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A null name means the dialog was cancelled. An empty name is ignored too.
		if (name != null && name.length() > 0) {
			// At least one character entered
			
			IConnectionConfigurationManager manager = IConnectionConfigurationManager.cRegistry.getManager();
			// If the manager rejects the name, nothing is saved and no message is shown.
			if (manager.canSaveConfiguration(name)) {
				// Name is okay, if it already exists then ask before overwriting
				NamedConnection old = manager.getConfiguration(name);
				if (old != null) {
					// There is one, so confirm again
					int response = SOptionPane.showConfirmDialog(this,
							Messages.getString("DatabaseConnectionPanel.OverwriteMessage"), Messages.getString("DatabaseConnectionPanel.OverwriteTitle"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
					if (response == JOptionPane.YES_OPTION) {
						// On overwrite the existing entry is reselected, but only if the update
						// succeeded.
						if (manager.updateConfiguration(name, hasDataSource.getDataSource().getConnectionInfo())) {
							setConnectionObject(old);
						}
					}
				} else {
					NamedConnection config = manager.addConfiguration(name, hasDataSource.getDataSource().getConnectionInfo());
					setConnectionObject(config);
				}
				
				// The saved list may have changed, so the dropdown is rebuilt on its next read.
				connectionOptions = null;
				update();
			}
		}
	}
	
	protected boolean canManageConnections() {
		return true;
	}
	
	protected void manageConnections() {
		NamedConnection select = ManageSavedConnectionsDialogPane.showManageSavedConnections(this);
		// Cleared even when nothing is selected, so the dropdown reflects whatever the dialog left
		// in the manager.
		connectionOptions = null;
		if (select != null) {
			setConnectionObject(select);
		}
		
		update();
	}
	
	/**
	 * 
	 * @return true if the dataSource URL is not null, meaning that enough information is there to connect to the data source
	 */
	protected boolean canConnect() {
		return hasDataSource.getDataSource().getUrl() != null;
	}
	
	protected void authenticateConnection() {
		hasDataSource.authenticate();
	}
	
	/**
	 * Let the user add a JDBC driver that is not yet registered
	 */
	protected void findMoreDrivers() {
		JDBCAddDriverDialog dialog = new JDBCAddDriverDialog();
		DriverInfo newDriver = dialog.run(this);
		
		if(newDriver != null) {
			// Add it to the registry in user scope and persist it
			XDriverRegistry.cInstance.addDriver(newDriver, ConfigurationScope.UserScope);
			XDriverRegistry.cInstance.commit();
			
			connectionOptions = null;
			setConnectionObject(newDriver);
		}
		// Runs even if the dialog was cancelled.
		update();
	}
	
	protected ConnectionInfo getConnectionInfo() {
		return hasDataSource.getDataSource().getConnectionInfo();
	}
	
	protected void setConnectionInfo(ConnectionInfo connectInfo) {
		QDatabaseDataSource ds = hasDataSource.getDataSource();
		// Equal info is a no-op, so redisplaying the current value does not detach a saved
		// connection.
		if(!Objects.equals(connectInfo, ds.getConnectionInfo())) {
			ds.setConnectionInfo(connectInfo);
		
			if (connectInfo != null) {
				// Editing the properties of a saved connection turns it into a custom one. The
				// dropdown then shows the bare driver instead of the saved name.
				if (namedConnection != null) {
					// Switching to a custom connection
					namedConnection = null;
					ds.setConnectionName(null);
					
					connectionObject = driverInfo;
				}	
			}
		}
	}
}
