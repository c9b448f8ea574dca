/*
 * A JTree over database metadata that also acts as its own filter: setModel wraps every model in a
 * FilterableTreeModel that calls back into test to decide which nodes show. setFilter turns search
 * text into a case-insensitive pattern, caches the expanded paths and refreshes the model. It then
 * either expands the levels leading to matches or restores the cached paths. Selection changes,
 * and double clicks on a selected row, go to optional consumers after the node is cast to the type
 * given at construction.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.ui.internal.matrix.FilterableTreeModel;
import com.subx.general.core.iapi.PatternUtilities;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.ui.iapi.plaf.SubxTreeUI;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseParent;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree view for the DatabaseColumn heirarchy.
 *
 */
public class MetaDataTree<T> extends JTree implements FilterableTreeModel.Filterable
{
	/**
	 * Action to perform on single click in the tree
	 */
	private Consumer<T> singleClickAction;

	/**
	 * Action to perform on double click in the tree
	 */
	private Consumer<T> doubleClickAction;

	/**
	 * Used to cast nodes before they reach the click consumers; a node not of this type makes the
	 * cast throw ClassCastException.
	 */
	private Class<? extends T> clazz;

	/**
	 * Pattern used for filtering the tree
	 */
	protected Pattern filterPattern;

	/**
	 * Shared scratch list: cacheExpandedPaths clears and refills it, expandAll appends to it, and
	 * setExpandedPaths and expandAll expand every path in it.
	 */
	private List<javax.swing.tree.TreePath> expandedPaths = new ArrayList<>();

	public MetaDataTree(Class<? extends T> clazz)
	{
		this.clazz = clazz;

		setShowsRootHandles(true);
		setEditable(false);
		setRootVisible(true);

		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setOpenIcon(null);
		renderer.setClosedIcon(null);
		renderer.setLeafIcon(null);
		setCellRenderer(renderer);

		// Fires on any selection change, including keyboard ones. A cleared selection gives a null
		// lead path, which handleSingleClick ignores.
		addTreeSelectionListener(e -> handleSingleClick(e.getNewLeadSelectionPath()));

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					javax.swing.tree.TreePath path = getPathForLocation(e.getX(), e.getY());

					if (path != null)
					{
						handleDoubleClick(path);
					}
				}
			}
		});
	}

	/**
	 * Toggle on a triple click when a double click action is registered
	 */
	@Override
	public int getToggleClickCount()
	{
		// With a double-click action set, a double click must not also expand or collapse the row,
		// so toggling needs three clicks.
		return (doubleClickAction != null) ? 3 : 2;
	}

	protected void handleSingleClick(TreePath selectionPath)
	{
		if ((singleClickAction != null) && (selectionPath != null))
		{
			singleClickAction.accept(clazz.cast(selectionPath.getLastPathComponent()));
		}
	}

	protected void handleDoubleClick(TreePath path)
	{
		// Acts only when the row under the pointer is selected, which the first click of a double
		// click normally ensures.
		if ((doubleClickAction != null) && (isPathSelected(path)))
		{
			doubleClickAction.accept(clazz.cast(path.getLastPathComponent()));
		}
	}

	public Consumer<T> getSingleClickAction()
	{
		return singleClickAction;
	}

	public void setSingleClickAction(Consumer<T> singleClickAction)
	{
		this.singleClickAction = singleClickAction;

		// if single click action is registered restrict to single selection
		if (singleClickAction != null)
		{
			// This only tightens the selection mode; clearing the action later does not restore
			// multiple selection.
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
	}

	public Consumer<T> getDoubleClickAction()
	{
		return doubleClickAction;
	}

	public void setDoubleClickAction(Consumer<T> doubleClickAction)
	{
		this.doubleClickAction = doubleClickAction;
	}

	/**
	 * Install our UI
	 */
	@Override
	public void updateUI()
	{
		setUI(new DataTreeUI());
	}

	/**
	 * Set the model, but wrap it in our filter
	 *
	 * @param newModel new model to use
	 */
	@Override
	public void setModel(TreeModel newModel)
	{
		if (newModel != null)
		{
			// Every non-null model is wrapped with this tree as its filter, which the cast in
			// getModel relies on.
			super.setModel(new FilterableTreeModel(newModel, this, false));
		}
		else
		{
			super.setModel(newModel);
		}
	}

	@Override
	public FilterableTreeModel getModel()
	{
		return (FilterableTreeModel) super.getModel();
	}

	/**
	 * Tree UI that makes toggleExpandState public
	 */
	protected class DataTreeUI extends SubxTreeUI
	{
		@Override
		public void toggleExpandState(TreePath path)
		{
			super.toggleExpandState(path);
		}
	}

	protected void cacheExpandedPaths()
	{
		expandedPaths.clear();

		// getExpandedDescendants returns null when the root itself is not expanded, which leaves
		// the list empty.
		Enumeration<TreePath> paths = getExpandedDescendants(new TreePath(getModel().getRoot()));

		if (paths != null)
		{
			while (paths.hasMoreElements())
			{
				expandedPaths.add(paths.nextElement());
			}
		}
	}

	protected void setExpandedPaths()
	{
		expandedPaths.stream().forEach(this::expandPath);
	}

	/**
	 * Expands all non-table paths and the tables having fields that match the
	 * filter
	 */
	public void expandAll()
	{
		FilterableTreeModel model = getModel();

		Object root = model.getRoot();
		recursivelyExpandPaths(model, root, new TreePath(root));

		expandedPaths.stream().forEach(this::expandPath);
	}

	protected void recursivelyExpandPaths(FilterableTreeModel model, Object parent, TreePath parentPath)
	{
		for (int i = 0; i < model.getChildCount(parent); i++)
		{
			Object child = model.getChild(parent, i);
			TreePath path = parentPath.pathByAddingChild(child);

			// Every child is assumed to be a MetaDataTreeModel.Node. A table (DatabaseObject)
			// stops the descent and is expanded only when one of its children matches, so columns
			// appear only under matching tables. Any other node is always expanded and searched
			// further.
			if (((MetaDataTreeModel.Node) child).getDatabaseObject() instanceof DatabaseObject)
			{
				if (hasFilteredField((DatabaseObject) ((MetaDataTreeModel.Node) child).getDatabaseObject())) expandedPaths.add(path);
			}
			else
			{
				expandedPaths.add(path);
				recursivelyExpandPaths(model, child, path);
			}
		}
	}

	private boolean hasFilteredField(DatabaseObject databaseTable)
	{
		try
		{
			// With no filter, no table is expanded.
			if (filterPattern == null) return false;
			return databaseTable.getChildren().stream().anyMatch(o -> PatternUtilities.safePatternMatching(filterPattern, o.getName()));
		}
		catch (SQLException e)
		{
			StaticLoggerFactory.getLogger(MetaDataTree.class).warn("Error fetching children of {}",
					databaseTable.getName());
		}
		return false;
	}

	/**
	 * Set the filtering criterion.
	 */
	public void setFilter(String searchText)
	{
		if (StringUtilities.isNullorEmpty(searchText))
		{
			filterPattern = null;
		}
		else
		{
			filterPattern = PatternUtilities.patternForSearchText(searchText,
					Pattern.CASE_INSENSITIVE);
		}

		if (getModel() != null)
		{
			// The paths are cached before updateFilter changes which nodes are present, so
			// clearing the filter reopens the paths that were open just before that call.
			cacheExpandedPaths();
			getModel().updateFilter();

			if (filterPattern != null)
				expandAll();
			else
				setExpandedPaths();
		}
	}

	/**
	 * Return if there is an active filter.
	 *
	 */
	@Override
	public boolean hasFilter()
	{
		return filterPattern != null;
	}

	/**
	 * Return in whether an object is accepted by the filter. The object will be
	 * an instance of MetaDataTreeModel.Node.
	 *
	 * @param t object to test
	 * @return true if the object matches the filter
	 */
	@Override
	public boolean test(Object t)
	{
		return test(t, true);
	}

	@Override
	public boolean test(Object object, boolean recurse)
	{
		// shortcut
		if (filterPattern == null)
		{
			return true;
		}

		boolean match = false;

		if (object instanceof MetaDataTreeModel.Node)
		{
			AbstractDatabaseObject<?> databaseObject = ((MetaDataTreeModel.Node) object).getDatabaseObject();

			if (databaseObject != null)
			{
				// A node matches on its own name or an ancestor's name. Failing that, when
				// recursion is requested, a parent node matches if any descendant name does.
				// Non-node objects and nodes without a database object are rejected.
				match = matches(databaseObject);

				// check recursively if recurse flag is set
				if (!match && recurse && databaseObject instanceof AbstractDatabaseParent)
				{
					match = recursivelyFindChildMatchingPattern((AbstractDatabaseParent<?, ?>) databaseObject);
				}
			}
		}

		return match;
	}

	private boolean matches(AbstractDatabaseObject<?> databaseObject)
	{
		// Climbs the ancestors until a match, a Database, null or a placeholder catalog or schema
		// is reached. With filter "sales", column "id" under table "sales_orders" matches through
		// its table, so a matching table keeps all its columns.
		boolean match = PatternUtilities.safePatternMatching(filterPattern, databaseObject.getName());

		AbstractDatabaseParent<?, ?> parent = databaseObject.getParent();
		while (!match && isValidParent(parent))
		{
			match |= PatternUtilities.safePatternMatching(filterPattern, parent.getName());
			parent = parent.getParent();
		}

		return match;
	}

	private boolean isValidParent(AbstractDatabaseObject<?> parent)
	{
		// The database root and the "No Catalog" and "No Schema" placeholders end the climb, so
		// their names are never matched against the filter.
		if ((parent == null) || (parent instanceof Database))
		{
			return false;
		}

		/*
		 * TODO: Need to wrap no catalog and no schema so I can use some sort of
		 * AbstractDatabaseParent basis.
		 */
		String name = parent.getName();
		if (Objects.equals(name, "No Catalog") || //$NON-NLS-1$
				Objects.equals(name, "No Schema")) //$NON-NLS-1$
		{
			return false;
		}

		return true;
	}

	private boolean recursivelyFindChildMatchingPattern(AbstractDatabaseParent<?, ?> parent)
	{
		try
		{
			// All direct children are checked before any subtree is searched. An SQLException
			// inside a nested call is caught there and only makes that subtree count as no match.
			List<? extends AbstractDatabaseObject<?>> children = parent.getChildren();
			for (AbstractDatabaseObject<?> child : children)
			{
				if (PatternUtilities.safePatternMatching(filterPattern, child.getName()))
				{
					return true;
				}
			}

			for (AbstractDatabaseObject<?> child : children)
			{
				if ((child instanceof AbstractDatabaseParent)
						&& recursivelyFindChildMatchingPattern((AbstractDatabaseParent<?, ?>) child))
				{
					return true;
				}
			}
		}
		catch (SQLException e)
		{
			StaticLoggerFactory.getLogger(MetaDataTree.class).warn("Error fetching children of {}", parent.getName());
		}

		return false;
	}
}
