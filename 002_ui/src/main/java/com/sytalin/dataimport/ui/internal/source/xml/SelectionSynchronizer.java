/*
 * Keeps the XML structure tree's selection and the preview table's column selection in step,
 * listening to both selection models. A tree change selects every column whose definition path
 * matches a selected element, any of its descendants or any of its attributes. A column change
 * selects the tree elements found at each chosen column's path. The selecting flag ignores the
 * event that each programmatic selection fires back, and both directions then call parent.update.
 */
package com.sytalin.dataimport.ui.internal.source.xml;

import com.sytalin.dataimport.ui.internal.source.DataSourcePreviewPanel;
import com.subx.general.data.core.iapi.xml.MetaDataElement;
import com.subx.general.data.core.iapi.xml.XMLColumnDefinition;
import com.subx.general.data.core.iapi.xml.XMLNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectionSynchronizer
	implements ListSelectionListener, TreeSelectionListener {

	protected JTree dataTree;
	protected JTable table;
	protected XMLDataSourcePanel parent;

	/**
	 * Track during selection change to avoid infinite recursion.
	 */
	private boolean selecting = false;

	/**
	 * Registers the listeners at once; unwire removes them again so that a discarded synchronizer
	 * stops driving parent updates.
	 */
	public SelectionSynchronizer(JTree dataTree, DataSourcePreviewPanel preview, XMLDataSourcePanel parent) {
		this.dataTree = dataTree;
		this.table = preview.getTable();
		this.parent = parent;
		wire();
	}

	/**
	 * These modes allow several tree nodes and several separate column intervals to be selected at
	 * once.
	 */
	protected void wire() {
		dataTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		dataTree.getSelectionModel().addTreeSelectionListener(this);
		table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getColumnModel().getSelectionModel().addListSelectionListener(this);
	}

	protected void unwire() {
		dataTree.getSelectionModel().removeTreeSelectionListener(this);
		table.getColumnModel().getSelectionModel().removeListSelectionListener(this);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if (!selecting) {
			TreePath[] paths = dataTree.getSelectionPaths();
			updateColumnSelections(paths);
			parent.update();
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events during adjustment are skipped, so a drag selection is mapped only once, when it
		// ends.
		if (!selecting && !e.getValueIsAdjusting()) {

			int[] columns = table.getSelectedColumns();
			updateTreeSelection(columns);
			parent.update();
		}
	}

	/**
	 * Does nothing unless the tree root is a MetaDataElement. Column indices select column
	 * definitions from the parent's source, and a column whose path matches no element is skipped.
	 * An empty or null array clears the tree selection.
	 */
	protected void updateTreeSelection(int[] columns) {
		if (!(dataTree.getModel().getRoot() instanceof MetaDataElement)) {
			return;
		}
		if (!selecting) {
			selecting = true;
			try {
				MetaDataElement root = (MetaDataElement) dataTree.getModel().getRoot();
				if (columns == null || columns.length == 0) {
					dataTree.clearSelection();
				}
				else {
					List<TreePath> paths = new ArrayList<>();
					for (int i = 0; i < columns.length; i++) {
						XMLColumnDefinition colDef = parent.getDataSource().getColumnDefinitions().get(columns[i]);
						String path = colDef.getPath();
						MetaDataElement elem = root.findElement(path);
						if (elem != null) {
							paths.add(pathForNode(elem));
						}
					}
					dataTree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
				}
				parent.update();
			}
			finally {
				selecting = false;
			}
		}
	}

	/**
	 * Walks up through getParent and inserts each element at the front, so the path runs from the
	 * root down; an element b under a under the root gives [root, a, b].
	 */
	private TreePath pathForNode(MetaDataElement elem) {
		List<Object> nodes = new ArrayList<>();
		while (elem != null) {
			nodes.add(0, elem);
			elem = elem.getParent();
		}
		return new TreePath(nodes.toArray());
	}

	protected void updateColumnSelections(TreePath[] selection) {
		if (!selecting) {
			try {
				selecting = true;
				if (selection == null || selection.length == 0) {
					table.clearSelection();
				}
				else {
					// Now based on the selection in the tree, determine the range of columns in the table that
					// correspond to the paths in the tree.
					table.clearSelection();
					// Records whether a column has been selected yet: the first match replaces the
					// old selection and later matches are added to it.
					boolean sel = false;
					for (int i = 0; i < selection.length; i++) {
						if (selection[i].getLastPathComponent() instanceof MetaDataElement) {
							MetaDataElement elem = (MetaDataElement) selection[i].getLastPathComponent();
							sel = selectCorrespondingElementAndChildren(elem, sel);
						}
					}
				}
			}
			finally {
				selecting = false;
			}
		}
	}

	/**
	 * Selects every column whose path equals this element's path, then recurses into child and
	 * attribute nodes, casting each to MetaDataElement. The flag is passed along and returned, so
	 * only the first match across the whole walk replaces the selection.
	 */
	protected boolean selectCorrespondingElementAndChildren(MetaDataElement elem, boolean sel) {
		String path = elem.getPath();
		List<XMLColumnDefinition> columnDefinitions = parent.getDataSource().getColumnDefinitions();
		for (int i = 0; i < columnDefinitions.size(); i++) {
			if (path.equals(columnDefinitions.get(i).getPath())) {
				if (sel) {
					table.addColumnSelectionInterval(i, i);
				}
				else {
					table.setColumnSelectionInterval(i, i);
				}
				sel = true;
			}
		}
		for (XMLNode node : elem.getChildNodes()) {
			sel = selectCorrespondingElementAndChildren((MetaDataElement) node, sel);
		}
		for (XMLNode node : elem.getAttributeNodes()) {
			sel = selectCorrespondingElementAndChildren((MetaDataElement) node, sel);
		}
		return sel;
	}

}
