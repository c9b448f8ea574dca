/*
 * Edits a database data source: the connection panel sets the connection, the connect button and
 * the setup fetch load JDBC metadata on a background task, and a card layout switches between
 * table selection and the SQL composer. Metadata is held in one field and turned into a single
 * Database that both composers share, and it is cleared whenever the data source reports a URL
 * change. The connection panel calls back into authenticate through the HasDatabaseDataSource
 * interface. canProceed accepts the import only when the visible composer has produced a table or
 * SQL and the data source can get data.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.core.api.QDatabaseDataSource;
import com.sytalin.dataimport.core.internal.DatabaseDataSource;
import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.internal.matrix.MaxRowsWidget;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.ui.iapi.AuthInfoDialog;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.jdbc.core.iapi.meta.Database;

import java.awt.CardLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("nls")
public class DatabaseDataSourcePanel extends AbstractDataSourcePanel implements HasDatabaseDataSource {

	protected static final String ZERO_INSETS = "insets 0";
	/**
	 * Each name is both a card key in composerSwapPanel and the only value selectedComposer is
	 * ever given, which is why canProceed can compare them with ==.
	 */
	private static final String SQL = "SQL";
	private static final String TABLES = "Tables";
	
	private QDatabaseDataSource dataSource;
	/**
	 * The last metadata received; setMetaData compares against it by reference to avoid rebuilding
	 * the composers for the same object.
	 */
	private DatabaseMetaData metaData;
	
	private DatabaseConnectionPanel connectionPanel;
	
	private TableSelectPane tableConfigPanel;
	private SQLComposerPane sqlPanel;
	
	private JPanel composerSwapPanel;
	private CardLayout composerCardLayout;
	private String selectedComposer = TABLES;
	private JButton switchButton;
	
	@Override
	@SuppressWarnings("resource")
	public void setup(ITwoDimensionalDataSource newDataSource, QMatrix matrix, QModelDocumentFrame modelFrame) {
		this.dataSource = (QDatabaseDataSource) newDataSource;
		
		// Listen for changes to the data source
		this.dataSource.addListener(new QDatabaseDataSource.Listener() {
			
			@Override
			public void queryTablesChanged(QDatabaseDataSource dataSource) {
				update();
			}
			
			@Override
			public void databaseURLChanged(QDatabaseDataSource dataSource, String oldURL, String newURL) {
				// Clear the meta data on a change
				setMetaData(null);
				update();
			}
		});
		
		if (modelFrame != null) {
			((DatabaseDataSource) newDataSource).setModel(modelFrame.getModel());
		}
		super.setup(newDataSource, matrix, modelFrame);
		// Discards any components already in the panel, so the layout below is built fresh on each
		// setup call rather than appended.
		removeAll();

		// Create the connect panel
		connectionPanel = new DatabaseConnectionPanel(this, modelFrame != null ? modelFrame.getModel() : null);
		add(connectionPanel, "growx, pushx, growy, pushy, wrap");
		
        JButton connectButton = new JButton(
        	new SimpleAction(Messages.getString("DatabaseDataSourcePanel.ConnectButton"), this::connectAndGetDatabase, this::canConnect) //$NON-NLS-1$
        );
        connectButton.setToolTipText(Messages.getString("DatabaseDataSourcePanel.ConnectTip")); //$NON-NLS-1$
  
        // Widens the button by 10 pixels on each side of its current margin.
        Insets insets = connectButton.getMargin();
		insets.left += 10;
		insets.right += 10;
		connectButton.setMargin(insets);
				
		add(connectButton, "split 2, gapy 10");
		add(new MaxRowsWidget(dataSource), "gapbefore push, wrap 10");

		// A data source that already carries SQL opens on the SQL card; otherwise the table picker
		// is shown.
		if(getDataSource().getSql() != null) {
			selectedComposer = SQL;
		} else {
			selectedComposer = TABLES;
		}
		
		JPanel configOptions = new JPanel(new MigLayout(ZERO_INSETS));
		
		tableConfigPanel = new TableSelectPane(this);
		sqlPanel = new SQLComposerPane(this);
		
		composerCardLayout = new CardLayout();
		composerSwapPanel = new JPanel(composerCardLayout);
		composerSwapPanel.add(tableConfigPanel, TABLES);
		composerSwapPanel.add(sqlPanel, SQL);
		
		// Must run after both cards are added, since CardLayout can only show a card it already
		// holds.
		composerCardLayout.show(composerSwapPanel, selectedComposer);
		
		configOptions.add(composerSwapPanel, "growx, pushx, growy, pushy, wrap");
		
		switchButton = new JButton(new SimpleAction(Messages.getString("DatabaseDataSourcePanel.SwitchSQLLabel"), this::switchComposer) {
			
			@Override
			protected void updateAction() {
				// The button always names the mode the user would switch to, so while tables are
				// shown it offers SQL.
				if (TABLES.equals(selectedComposer)) {
					setName(Messages.getString("DatabaseDataSourcePanel.SwitchSQLLabel"));
					setTooltip(Messages.getString("DatabaseDataSourcePanel.SwitchSQLTip"));
				} else {
					setName(Messages.getString("DatabaseDataSourcePanel.TablesLabel"));
					setTooltip(Messages.getString("DatabaseDataSourcePanel.TablesTip"));
				}
				super.updateAction();
			}
		});
		UIUtilities.styleAsHyperlink(switchButton);
		
		configOptions.add(switchButton, "pushy, alignx right");
		
		add(configOptions, "spanx, growx, pushx, growy, pushy, wrap 10");
		
		// If a URL is already set, open up the connection and get the meta-data
		if(canConnect()) {
			// Runs only when a URL exists: connects off the event thread, possibly prompting for
			// credentials, stores the metadata, and calls update when done; failures go to handle.
			AsyncUtilities.run(this, Messages.getString("DatabaseDataSourcePanel.FetchingProgress"), VoidAsyncTask.create(() -> {
				Connection connection = dataSource.getConnection(new AuthInfoDialog(DatabaseDataSourcePanel.this));
				TaskProgress.update(Messages.getString("DatabaseDataSourcePanel.QueryProgressMsg"));
				setMetaData(connection.getMetaData());
			}, this::update).cancelable()
			.handle(e -> handle(e, Messages.getString("DatabaseDataSourcePanel.ConnectionTitle"))));
		}
	}
	
	protected void switchComposer() {
		if (TABLES.equals(selectedComposer)) {
			selectedComposer = SQL;
		} else {
			selectedComposer = TABLES;
		}
		
		composerCardLayout.show(composerSwapPanel, selectedComposer);
		update();
		if (switchButton != null) {
			// Queued after the current event so the button is laid out again once its label has
			// changed to the other mode.
			XSwingUtilities.invokeLater(this, switchButton::revalidate);
		}
	}

	@Override
	public void authenticate() {
		// Shutdown any existing connections
		dataSource.shutdown(); // stop any active connections
		// Clearing first makes the next setMetaData call a real change even if the same metadata
		// object comes back.
		setMetaData(null); // Remove meta data so change happens and listeners update
		
		AsyncUtilities.run(this, Messages.getString("DatabaseDataSourcePanel.CheckingProgress"), IAsyncTask.create(() -> {
			// A null connection from the check is reported as a failure, a non-null one as
			// success.
			return dataSource.getConnection(new CheckAuthInfoDialog(this));
		}, (Connection result) -> {
			if (result != null) {
				showMessage(Messages.getString("DatabaseDataSourcePanel.AuthenticationSuccess"), 
				            Messages.getString("DatabaseDataSourcePanel.ConnectionTitle"),
				            JOptionPane.INFORMATION_MESSAGE);
			} else {
				showMessage(Messages.getString("DatabaseDataSourcePanel.ConnectionFailedMessage"),  Messages.getString("DatabaseDataSourcePanel.ConnectionTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}).cancelable()
		.handle(e -> handle(e, Messages.getString("DatabaseDataSourcePanel.ConnectionTitle"))));
	}

	@SuppressWarnings("synthetic-access")
	private void showMessage(String message, String title, int type) {
		// Async callbacks may run off the event thread, so the dialog is queued onto it.
		XSwingUtilities.invokeLater(DatabaseDataSourcePanel.this, () -> {
			SOptionPane.showMessageDialog(DatabaseDataSourcePanel.this, message, title, type);
		});
		
	}
	
	@SuppressWarnings("synthetic-access")
	private void handle(Exception e, String title) {
		// The root cause is tested so that a cancellation wrapped in another exception still
		// produces no error dialog.
		Throwable rc = ExceptionUtilities.getRootCause(e);
		if (rc instanceof OperationCanceledException) {
			// Canceled by the user, nothing to report
		}
		else {
			// The message format receives the title and the root cause's message as its two
			// arguments.
			showMessage(MessageFormat.format(Messages.getString("DatabaseDataSourcePanel.FailedMsgFormat"), title, getMessage(rc)), title, JOptionPane.ERROR_MESSAGE); //$NON-NLS-2$
		}
	}
	
	private String getMessage(Throwable e) {
		return e.getMessage();
	}

	protected void connectAndGetDatabase() {
		// Same fetch as in setup, but finishes with repaint rather than update.
		AsyncUtilities.run(this, Messages.getString("DatabaseDataSourcePanel.FetchingProgress"), VoidAsyncTask.create(() -> {
			// This could trigger an authentication
			Connection connection = dataSource.getConnection(new AuthInfoDialog(DatabaseDataSourcePanel.this));
			TaskProgress.update(Messages.getString("DatabaseDataSourcePanel.QueryProgressMsg"));
			setMetaData(connection.getMetaData());
		}, this::repaint).cancelable()
		.handle(e -> handle(e, Messages.getString("DatabaseDataSourcePanel.ConnectionTitle"))));
	}

	protected boolean canConnect() {
		return dataSource.getUrl() != null;
	}

	@Override
	public QDatabaseDataSource getDataSource() {
		return dataSource;
	}
	
	protected void setMetaData(DatabaseMetaData metaData) {
		// Same reference does nothing; for example, passing null while already null leaves both
		// composers untouched.
		if (this.metaData != metaData) {
			this.metaData = metaData;
			
			Database database = null;
			if (metaData != null) {
				database = new Database(getDataSource(), metaData, false);
			}
			
			// Both panels share the same database instance
			tableConfigPanel.setDatabase(database);
			// Both composers get the same Database instance, or null, so their trees always
			// describe the same connection.
			sqlPanel.setDatabase(database);
		}
	}
	
	@Override
	public boolean canProceed() {
		// Must either have tables that are selected or valid SQL
		if ((selectedComposer == SQL && getDataSource().getSql() != null)
				|| (selectedComposer == TABLES && getDataSource().getTable() != null)) {
			return getDataSource().canGetData();
		}
		return false;
	}
}
