package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.core.internal.DatabaseDataSource;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.AbstractWidgetAction;
import com.subx.general.ui.iapi.progress.SynchronousHost;
import com.subx.general.ui.iapi.swing.SearchBox;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Base pane for composing a query from the database structure
 */
public abstract class DatabaseSourceComposerPane extends UpdatablePanel implements MetaDataTreeModel.IMetaDataHost, SearchBox.SearchBoxClient {

	private HasDatabaseDataSource hasDataSource;
	protected MetaDataTree<MetaDataTreeModel.Node> databaseTree;
	
	protected Database database;
	protected SearchBox searchBox;
	
	/**
	 * {@link List} of selected values on the RHS
	 */
	protected JList<String> selectedList;
	
	/**
	 * @param dataSourcePanel provider of the data source
	 */
	protected DatabaseSourceComposerPane(HasDatabaseDataSource dataSourcePanel) {
		// Create a new tree for displaying the list of databases and tables
		this.hasDataSource = dataSourcePanel;
		
		// Tree of the database structure. Nodes show their label, and input is ignored while data
		// is being fetched.
		databaseTree = new MetaDataTree<MetaDataTreeModel.Node>(MetaDataTreeModel.Node.class) {
			@Override
			public String convertValueToText(Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if (value instanceof MetaDataTreeModel.Node) {
					return ((MetaDataTreeModel.Node) value).getLabel();
				}
				// Default case uses display name from models
				return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
			}
			
			@Override
			protected void processEvent(AWTEvent e) {
				// Ignore UI events while fetching data
				if (!DatabaseSourceComposerPane.this.isFetchingData()) {
					super.processEvent(e);
				}
			}
		};
		databaseTree.setCellRenderer(new DatabaseTreeRenderer());
        databaseTree.setRowHeight(20);
        // Starting with no model makes the scroll pane paint the structure prompt.
        databaseTree.setModel(null);
        
        // Use a widget action to get scoping
        AbstractWidgetAction<MetaDataTreeModel.Node> dblAction = new AbstractWidgetAction<MetaDataTreeModel.Node>(this) {
			@Override
			protected void performAction(IWidget<MetaDataTreeModel.Node> widget) {
				DatabaseSourceComposerPane.this.doDoubleClick(widget.getValue());
			}
		};
		addUpdatable(dblAction);
        
        // Double-click is wired both through the widget action and directly on the tree.
        databaseTree.setDoubleClickAction(this::doDoubleClick);
	}
	
	protected JPanel createTreePanel() {
		JPanel tablePanel = new JPanel(new MigLayout("insets 0"));
	
		searchBox = new SearchBox(this);
		tablePanel.add(searchBox, "growx, pushx, wrap 0");
		
		JScrollPane scrollPane = new JScrollPane(databaseTree) {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				// The prompt is drawn over the empty view only while no database is loaded.
				if (DatabaseSourceComposerPane.this.databaseTree.getModel() == null) {
					String prompt = Messages.getString("TableSelectPane.DatabaseStructurePrompt"); //$NON-NLS-1$
					UIUtilities.renderPrompt(g, this, prompt);
				}
			}
		};
		tablePanel.add(scrollPane, "grow, push");
		
		return tablePanel;
	}
	
	/**
	 * 
	 * @return the data source
	 */
	public DatabaseDataSource getSource() {
		return (DatabaseDataSource) hasDataSource.getDataSource();
	}
	
	protected void dataSourceChanged() {
		update();
	}
	
	public void doDoubleClick(MetaDataTreeModel.Node node) {
		// Only nodes with children toggle. node must not be null.
		if(node.getChildren().size() > 0) {
			((MetaDataTree.DataTreeUI) databaseTree.getUI()).toggleExpandState(getPath(node));
		}
		update();
	}
	
	// Assemble the path bottom up
	protected TreePath getPath(MetaDataTreeModel.Node node) {
		List<Object> path = new ArrayList<>();
		while (node != null) {
			// Inserting at index 0 builds the path root first. For example, a leaf under child
			// under root gives [root, child, leaf].
			path.add(0, node);
			node = node.getParent();
		}
		return new TreePath(path.toArray()); 
	}

	/**
	 * Set the database
	 * @param database
	 */
	protected void setDatabase(Database database) {
		this.database = database;
		// setDatabase is reached from background tasks, so the model is replaced on the event
		// thread.
		UIUtilities.invokeInEventDispatchThreadAsync(this, this::updateTreeModel);
	}	
	
	protected void updateTreeModel() {
		if (database != null) {
			databaseTree.setModel(new MetaDataTreeModel(database, this));		
		} else {
			databaseTree.setModel(null);
		}
		
		// The old filter text is reset so it does not carry over to the new structure.
		searchBox.setText("");
		update();
	}
	/**
	 * @return the database
	 */
	protected Database getDatabase() {
		return database;
	}
	
	// Set while data is being fetched; tree events are ignored meanwhile
	private boolean fetching = false;
	
	/**
	 * Set fetching data
	 * @param fetchingData
	 */
	public void setFetchingData(boolean fetchingData) {
		fetching = fetchingData;
	}
	
	/**
	 * 
	 * @return true if fetching data
	 */
	public boolean isFetchingData() {
		return fetching;
	}
	
	/**
	 * Run the task asynchronously when displayable, else in blocking mode
	 */
	public <T> void run(String title, IAsyncTask<T> task) {
		// With no on-screen host the task runs blocking, and this call returns only when it
		// finishes.
		if (isDisplayable()) {
			AsyncUtilities.run(this, title, task);
		} else {
			new SynchronousHost().run(title, task);
		}
	}

	@Override
	public Component getComponent() {
		return this;
	}

	// From SearchBoxClient
	@Override
	public void update(String searchText) {
		databaseTree.setFilter(searchText);
		
	}
}
