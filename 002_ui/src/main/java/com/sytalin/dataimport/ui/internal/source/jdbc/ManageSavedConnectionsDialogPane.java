/*
 * Shows a dialog that lists the saved JDBC connections held by the connection configuration
 * manager, where the user can rename or remove an entry or pick one to load. The list model reads
 * the manager on every call, so each edit changes the manager first and is then announced to the
 * list through listChanged. The chosen connection goes back through the dialog state value, which
 * the constructor resets to null and loadConfiguration sets before closing.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.data.core.api.jdbc.IConnectionConfigurationManager;
import com.subx.general.data.core.api.jdbc.NamedConnection;
import com.subx.general.ui.api.actions.swing.AbstractSubxAction;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.iapi.dialogs.DialogContentPane;
import com.subx.general.ui.iapi.dialogs.SubxDialog;
import com.subx.jdbc.core.api.ConnectionInfo;

import java.awt.Component;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ManageSavedConnectionsDialogPane extends DialogContentPane
{

	/**
	 * Builds and shows the dialog, then reads the dialog state once setVisible returns; the result
	 * stays null unless Load was used.
	 */
	public static NamedConnection showManageSavedConnections(Component parent)
	{
		SubxDialog dialog = SubxDialog.createDialog(parent,
				Messages.getString("ManageSavedConnectionsDialogPane.ManageDialogTitle"), true); //$NON-NLS-1$

		ManageSavedConnectionsDialogPane contents = new ManageSavedConnectionsDialogPane(dialog);
		dialog.setContentPane(contents);
		dialog.pack();
		dialog.centerToOwner();
		dialog.setVisible(true);

		return (NamedConnection) dialog.getDialogState().value;
	}

	IConnectionConfigurationManager connectionManager;

	JList<NamedConnection> jList;

	public ManageSavedConnectionsDialogPane(SubxDialog dialog)
	{
		super(dialog);

		// default return code is null, or canceled
		dialog.getDialogState().value = null;

		setLayout(new MigLayout("insets dialog, gapy 6"));

		// Fetched once; the list model, the actions and their enable checks all share this
		// manager.
		connectionManager = IConnectionConfigurationManager.cRegistry.getManager();

		jList = new JList<>(new ConnectionListModel());
		jList.addListSelectionListener(e -> update());
		jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(jList), "growx, pushx, wmin 150, growy,pushy");

		{
			JPanel buttonPanel = new JPanel(new MigLayout("insets 0, gapy 6"));

			SimpleAction renameAction = new SimpleAction(Messages.getString("ManageSavedConnectionsDialogPane.RenameButton"), this::rename,

					this::canRename);

			renameAction.setTooltip(Messages.getString("ManageSavedConnectionsDialogPane.RenameTip"));
			buttonPanel.add(new JButton(renameAction), "growx,wrap");

			SimpleAction removeAction = new SimpleAction(Messages.getString("ManageSavedConnectionsDialogPane.RemoveButton"), this::remove,

					this::canRemove);

			removeAction.setTooltip(Messages.getString("ManageSavedConnectionsDialogPane.RemoveTip"));
			buttonPanel.add(new JButton(removeAction), "growx,wrap");

			add(buttonPanel, "pushy, aligny top,wrap");
		}

		SimpleAction loadAction = new SimpleAction(
				Messages.getString("ManageSavedConnectionsDialogPane.LoadButton"), //$NON-NLS-1$
				this::loadConfiguration, this::canLoadConfiguration);

		loadAction.setTooltip(Messages.getString("ManageSavedConnectionsDialogPane.LoadTip"));

		SimpleAction closeAction = new SimpleAction(Messages.getString("ManageSavedConnectionsDialogPane.CloseButton"), this::dismiss); //$NON-NLS-1$
		add(createButtonPanel(new AbstractSubxAction[]
		{ loadAction, closeAction }, "ok,cancel"), "gapy 10, spanx, pushx,growx"); //$NON-NLS-1$ $NON-NLS-2$

		update();
	}

	/**
	 * Asks for a new name seeded with the current one. A cancelled prompt (null) or an unchanged
	 * name does nothing. A name already held by another configuration shows an error and returns.
	 * Otherwise the entry is re-created: the old name is removed, and a configuration with the
	 * same URL and version is added under the new name.
	 */
	protected void rename()
	{
		NamedConnection conex = jList.getSelectedValue();
		NamedConnection newConex = null;

		String newName = (String) SOptionPane.showInputDialog(this,

				Messages.getString("ManageSavedConnectionsDialogPane.InputPrompt"),

				Messages.getString("ManageSavedConnectionsDialogPane.InputTitle"), JOptionPane.QUESTION_MESSAGE, null,

				null, conex.getName());

		if ((newName != null) && !newName.equals(conex.getName()))
		{
			if (connectionManager.getConfiguration(newName) != null)
			{
				SOptionPane.showMessageDialog(this,
						Messages.getString("ManageSavedConnectionsDialogPane.RenameFailedMesage"),
						Messages.getString("ManageSavedConnectionsDialogPane.RenamedFailedTitle"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			connectionManager.removeConfiguration(conex.getName());
			newConex = connectionManager.addConfiguration(newName,
					new ConnectionInfo(conex.getURL(), conex.getVersion()));
		}

		// The index -1 is ignored for a contents change, which covers the whole range; the new
		// entry is then reselected and scrolled into view.
		if (newConex != null)
		{
			((ConnectionListModel) jList.getModel()).listChanged(-1, false);
			jList.setSelectedValue(newConex, true);
		}

		update();
	}

	protected boolean canRename()
	{
		return (jList.getSelectedValue() != null);
	}

	/**
	 * Removal also needs the manager's consent for that name, so a selected entry can still be
	 * undeletable.
	 */
	protected boolean canRemove()
	{
		NamedConnection connex = jList.getSelectedValue();
		return (connex != null) && connectionManager.canRemoveConfiguration(connex.getName());
	}

	protected void remove()
	{
		NamedConnection connex = jList.getSelectedValue();
		// The index is read before removal because the model reads the manager live; it is the
		// index that fireIntervalRemoved reports.
		int index = jList.getSelectedIndex();

		connectionManager.removeConfiguration(connex.getName());
		((ConnectionListModel) jList.getModel()).listChanged(index, true);
		update();
	}

	protected boolean canLoadConfiguration()
	{
		return (jList.getSelectedValue() != null);
	}

	protected void loadConfiguration()
	{
		// Stored before dismiss so showManageSavedConnections can read it after the dialog closes.
		dialog.getDialogState().value = jList.getSelectedValue();

		dismiss();
	}

	public void refresh()
	{
		update();
	}

	/**
	 * Keeps no copy of the data: size and elements come straight from the manager's configuration
	 * list, so list order is the manager's order.
	 */
	private class ConnectionListModel extends AbstractListModel<NamedConnection>
	{

		@Override
		public int getSize()
		{
			return connectionManager.getConfigurations().size();
		}

		/**
		 * Called when the list has changed
		 *
		 * @param index the index of the change
		 * @param removed true if it was a removal, false if the contents changed
		 */
		public void listChanged(int index, boolean removed)
		{
			// A removal reports only the single removed index; any other change reports the whole
			// list, which for an empty list is the range 0 to -1.
			if (removed)
			{
				fireIntervalRemoved(this, index, index);
			}
			else
			{
				fireContentsChanged(this, 0, getSize() - 1);
			}
		}

		@Override
		public NamedConnection getElementAt(int index)
		{
			return connectionManager.getConfigurations().get(index);
		}
	}
}
