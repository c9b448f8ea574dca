/*
 * Lets the user pick one table from a database metadata tree and writes the table, schema and
 * catalog names into the data source. Loading a database collects all table names into a cache and
 * looks up the source's saved table; the match is selected in the tree later through invokeLater,
 * once pending events have run. Tree selection passes through a veto model so that only nodes
 * holding a DatabaseObject can be selected. Selection events call setTable unless setDatabase is
 * running. canProceed checks the chosen name against the cache.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class TableSelectPane extends DatabaseSourceComposerPane {
	/**
	 * Object matching the saved table, waiting to be selected in the tree; it stays set until its
	 * tree path is found.
	 */
	private DatabaseObject selectedObj = null;
	/**
	 * Names of all objects from the last successful load; null means not loaded yet, or the load
	 * failed.
	 */
	private transient Set<String> cachedDatabaseTables = null;
	/**
	 * True while setDatabase runs, so selection events fired as the tree rebuilds do not overwrite
	 * the source's table.
	 */
	private transient boolean settingDatabase = false;

	public TableSelectPane(final HasDatabaseDataSource hasDataSource) {
		super(hasDataSource);

		setLayout(new MigLayout("insets 0", "[fill, grow 100]", "[][fill, grow, 180:280][]"));

		// A click on a node that fails checkPath yields an empty path array, which the veto model
		// drops, so the previous selection stays.
		this.databaseTree.setSelectionModel(new VetoableTreeSelectionModel(this::checkPath));
		this.databaseTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.databaseTree.addTreeSelectionListener(e -> {
			if(!settingDatabase) {
				setTable();
			}
		});

		add(new JLabel(Messages.getString("TableSelectPane.DatabaseStructureLabel")), "wrap");

		JPanel treePanel = createTreePanel();

		add(treePanel, "wmin 200,wrap");

		// The checkbox reads and writes the source's auto-discover-joins flag through these two
		// lambdas.
		ValueAction<Boolean> autoJoinAction = new ValueAction<>(Messages.getString("TableSelectPane_DiscoverJoinsLabel"), () -> getSource().isAutoDiscoverJoins(), value -> getSource().setAutoDiscoverJoins(value));
		JPanel bottomPanel = new JPanel(new MigLayout("insets 0"));
		bottomPanel.add(new CheckBox(autoJoinAction), "split 2");
		ExplanationWidget comp = new ExplanationWidget(this::getAutoJoinExplanation);
		comp.setAlignmentX(1.0f);
		bottomPanel.add(comp, "pushx, alignx right");
		add(bottomPanel);

		addUpdatable(treePanel::repaint);

		update();
	}

	private String getAutoJoinExplanation() {
		return Messages.getString("TableSelectPane.AutoJoinExplanation");
	}

	@Override
	protected void setDatabase(Database database) {
		try {
			// The finally block clears the flag even if loading throws, so later selections are
			// not silently ignored.
			settingDatabase = true;
			this.cachedDatabaseTables = null;
			grabTables(database);
			super.setDatabase(database);
		} finally {
			settingDatabase = false;
		}
		// Queued so the selection is applied after the tree update triggered by super.setDatabase
		// has been handled.
		SwingUtilities.invokeLater(this::updateTreeSelection);
	}

	private void grabTables(Database database) {
		// Runs only once per database: setDatabase clears the cache first, and a failed load
		// leaves it null, so the next call tries again.
		if (database != null && this.cachedDatabaseTables == null) {
			Set<String> tables = new HashSet<>();
			this.selectedObj = null;
			TaskProgress.update(Messages.getString("TableSelectPane.AnalzyingProgressMsg"));
			try {
				String selectedTable = getSource().getTable();
				// "No Schema" is the name compared against when the source has no schema, matching
				// what getSchemaName maps back to null.
				String selectedSchema = getSource().getSchema() == null ? "No Schema" : getSource().getSchema();
				List<DatabaseCatalog> catalogs = database.getChildren();
				for (DatabaseCatalog cat : catalogs) {
					List<DatabaseSchema> schemata = cat.getChildren();
					// The schema name counts only when the catalog has several schemas; e.g. with
					// schemas A and B both holding T and saved schema B, B's T is chosen, while
					// with a single schema the name alone matches.
					boolean needsSchema = schemata.size() > 1;
					for (DatabaseSchema schema : schemata) {
						List<DatabaseObject> children = schema.getChildren();
						for (DatabaseObject obj : children) {
							tables.add(obj.getName());
							if (obj.getName().equals(selectedTable) && (!needsSchema || schema.getName().equals(selectedSchema))) {
								this.selectedObj = obj;

							}
						}
					}
				}
				this.cachedDatabaseTables = tables;
				// A saved table that no longer exists is cleared from the source.
				if (this.selectedObj == null && selectedTable != null) {
					getSource().setTable(null);
				}
			} catch (SQLException e) {
				StaticLoggerFactory.getLogger(TableSelectPane.class).error(
						e.getMessage(), e);
			}
		}
	}

	@Override
	public void setFetchingData(boolean fetchingData) {
		super.setFetchingData(fetchingData);
		// When fetching ends another selection attempt is queued, since updateTreeSelection keeps
		// selectedObj until its path turns up.
		if (!fetchingData) {
			SwingUtilities.invokeLater(this::updateTreeSelection);
		}
	}

	private void updateTreeSelection() {
		if (this.selectedObj != null) {
			TreePath path = findPath(((MetaDataTreeModel.Node) this.databaseTree.getModel().getRoot()).getChildren(), this.selectedObj, new TreePath(this.databaseTree.getModel().getRoot()));
			if (path != null) {
				// Selecting the path fires the tree listener, which stores the same table back
				// through setTable.
				this.databaseTree.setSelectionPath(path);
				this.databaseTree.scrollPathToVisible(path);
				this.databaseTree.repaint();
				this.selectedObj = null;
			}
		}
	}

	private TreePath findPath(List<MetaDataTreeModel.Node> nodes, DatabaseObject target, TreePath path) {
		// All nodes on a level are checked before any subtree is searched, so the shallowest match
		// wins, and the returned path runs from the root to that node.
		for (MetaDataTreeModel.Node node : nodes) {
			if (node.getDatabaseObject() != null && node.getDatabaseObject().equals(target)) {
				return path.pathByAddingChild(node);
			}
		}
		for (MetaDataTreeModel.Node node : nodes) {
			TreePath result = findPath(node.getChildren(), target, path.pathByAddingChild(node));
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	protected List<MetaDataTreeModel.Node> getSelectedNodes(TreePath[] selectedPaths) {
		// A null path array gives an empty list.
		if (selectedPaths != null) {
			return Arrays.stream(selectedPaths).map(TreePath::getLastPathComponent).
					map(MetaDataTreeModel.Node.class::cast).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private boolean canAddTable(final MetaDataTreeModel.Node node) {
		return node.getDatabaseObject() instanceof DatabaseObject;
	}

	private String getCatalogName(final MetaDataTreeModel.Node databaseNode) {
		DatabaseCatalog catalog = null;
		Object obj = null;
		if(databaseNode != null) {
			obj = databaseNode.getDatabaseObject();
			// Walks up the parent chain of the node's database object until it finds a catalog;
			// the "No Catalog" name is returned as null.
			while (obj != null && catalog == null) {
				if (obj instanceof DatabaseCatalog) {
					catalog = (DatabaseCatalog) obj;
				}
				obj = ((AbstractDatabaseObject<?>) obj).getParent();
			}
		}
		if(catalog != null) {
			return Objects.equals(catalog.getName(), "No Catalog") ? null : catalog.getName();
		}
		return null;
	}

	private String getSchemaName(final DatabaseSchema schema) {
		if(schema != null) {
			return Objects.equals(schema.getName(), "No Schema") ? null : schema.getName();
		}
		return null;
	}

	private DatabaseSchema getSchema(MetaDataTreeModel.Node databaseNode) {
		// Walks up the tree nodes, not the database objects, to the nearest schema node.
		while (databaseNode != null) {
			if (databaseNode.getDatabaseObject() instanceof DatabaseSchema) {
				return (DatabaseSchema) databaseNode.getDatabaseObject();
			}
			databaseNode = databaseNode.getParent();
		}
		return null;
	}

	protected void setTable() {
		TreePath[] paths = this.databaseTree.getSelectionModel().getSelectionPaths();
		// Only the first selected path is used; an empty selection clears the table and schema in
		// the source.
		if (paths != null && paths.length > 0) {
			TreePath path = paths[0];
			MetaDataTreeModel.Node node = (MetaDataTreeModel.Node) path.getLastPathComponent();
			if (canAddTable(node)) {
				setTable(node);
				dataSourceChanged();
			}
		} else {
			getSource().setTable(null);
			getSource().setSchema(null);
			dataSourceChanged();
		}
	}

	private boolean setTable(MetaDataTreeModel.Node selectedTable) {
		String name = selectedTable != null ? selectedTable.getDatabaseObject().getName() : null;
		if (name != null) {
			String schemaName = getSchemaName(getSchema(selectedTable));
			String catalog = getCatalogName(selectedTable);
			// Schema and catalog are rewritten only when no table was set yet or either one
			// differs; the table name is always written.
			if (getSource().getTable() == null || !Objects.equals(schemaName, getSource().getSchema()) || !Objects.equals(catalog, getSource().getCatalog())) {
				getSource().setSchema(schemaName);
				getSource().setCatalog(catalog);
			}
			getSource().setTable(name);
			return true;
		}
		return false;
	}

	public boolean canProceed() {
		if (getSource() != null) {
			String table = getSource().getTable();
			// Only the name is checked, against names from all schemas, and a missing cache gives
			// false.
			return table != null && this.cachedDatabaseTables != null && this.cachedDatabaseTables.contains(table);
		}
		return false;
	}

	@Override
	public void update() {
		super.update();
		// With no table set in the source, any leftover tree selection is cleared to match it.
		if(getSource().getTable() == null) {
			databaseTree.clearSelection();
		}
	}

	public boolean checkPath(final TreePath path) {
		Object comp = path.getLastPathComponent();
		// Predicate for the veto model: a path is selectable only if its last node holds a
		// DatabaseObject.
		return ((MetaDataTreeModel.Node)comp).getDatabaseObject() instanceof DatabaseObject;
	}
}
