package com.sytalin.dataimport.ui.iapi.source;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.dataimport.ui.internal.DataSourceTreeBrowserRegistry;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.dataimport.ui.internal.matrix.FilterableTreeModel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * One object both supplies the tree structure (children, leaf state, labels) and renders its
 * cells.
 */
public interface IDataSourceTreeBrowser extends TreeCellRenderer, IPluginReferencable {

	/**
	 * Registry for associating "data sources" with browsers.
	 */
	interface Registry {
		/**
		 * @param source the wrapping source
		 * @return the browser responsible for displaying and handling operations on the source itself and lower level data chains.
		 */
		IDataSourceTreeBrowser getBrowser(IAggregatedDataSource source);

		/**
		 * Register the given browser as responsible for the given kind of data source
		 *
		 * @param dataSourceClass data source type.
		 * @param browser
		 */
		void register(Class<? extends IAggregatedDataSource> dataSourceClass, Class<? extends IDataSourceTreeBrowser> browser);

		/**
		 * Remove any registration associating the given data source type with a browser.
		 *
		 * @param dataSourceClass
		 */
		void unregister(Class<? extends IAggregatedDataSource> dataSourceClass);

	}

	/** Global registry for browsers. */
	Registry cRegistry = new DataSourceTreeBrowserRegistry();

	/**
	 * Interface for the tree context containing the browser to provide information about the current trees contents.
	 */
	interface TreeContext {

		/**
		 * Indicate that the structure of the tree has changed, probably due to a refresh operation
		 */
		void treeChanged();
	}

	/**
	 * Set the wrapping source whose structure is being represented by the browser.
	 *
	 * @param source data source whose children this browser is representing.
	 *
	 * @param context the context indicating to which tree the browser belongs.
	 */
	void setContext(IAggregatedDataSource source, TreeContext context);

	/**
	 * Provides textual label for the browsable object.
	 *
	 * @param obj
	 *            the object to render whose children are browsed.
	 *
	 * @return will not be <code>null</code>
	 */
	String getLabel(IHasSource obj);

	/**
	 * Retrieve the current children for the given object. The browser may be
	 * represented as a folder indicating multiple children and a real underlying
	 * object or as a leaf node. Furthermore, browsable objects
	 * may also be associated with action. This mechanism allows the browser to
	 * represent entire trees from a data source and allows the user to interact
	 * with the appropriate system logic.
	 *
	 * @param parent
	 *            the currently browsed object
	 *
	 * @return may be an empty list if <code>parent</code> is a leaf node.
	 */
	List<? extends IHasSource> getChildren(IHasSource parent);

	/**
	 * Retrieve the given interface methodology for the browsed object.
	 *
	 * @param <T>
	 *            browsable objects (children/nodes) must answer properly to an
	 *            adaptable adapt(Class) request. This
	 *            allows the browsable nodes to remain flexible and abstract from
	 *            the UI.
	 *
	 * @param node
	 *            the browsable object
	 *
	 * @param clazz
	 *            the interface to extract from the node.
	 *
	 * @return <code>null</code> if the object does not respond to the query provided
	 *         by the given interface.
	 */
	<T> T getInterface(IHasSource node, Class<T> clazz);

	/**
	 * Retrieve all interfaces of the given node.
	 *
	 * @param node the object whose interfaces are sought.
	 *
	 * @return a set of interfaces.
	 */
	Set<Class<?>> getAllInterfaces(IHasSource node);

	/**
	 * Determine whether the given object is a leaf node. Note that the structure of
	 * the underlying data source can change on the next refresh.
	 *
	 * @param parent
	 *            object to check
	 *
	 * @return <code>true</code> if the browser expects no children under the given
	 *         object.
	 */
	boolean isLeaf(IHasSource parent);

	/**
	 * Provided a set of actions to take on the given selection.
	 *
	 * @param selectedNodes the selected nodes.
	 * @param modelFrame
	 *
	 * @return list of actions to be included in a context menu.
	 */
	List<AbstractSimpleAction> getActions(List<Object> selectedNodes, QModelDocumentFrame modelFrame);

	/**
	 * @param node
	 *            node whose children should be checked for filtered children. If
	 *            filtered child is found below this node, this method
	 *            returns <code>true</code>.
	 * @param filter
	 *            general filter applied to (i.e. below) this node.
	 *
	 * @return <code>true</code> if children below the starting node can be at least
	 *         partially displayed. <code>false</code>, otherwise.
	 */
	boolean checkHasFilteredChildrenShowing(IHasSource node, FilterableTreeModel.Filterable filter);

	/**
	 * @return the tooltip that a tree shows for the browsed object.
	 */
	String getTooltip(IHasSource node);

	/**
	 * @return the icon that a tree shows for the source.
	 */
	Icon getIcon(IAggregatedDataSource source);

	/**
	 * Default implementation
	 */
	class Default extends DefaultTreeCellRenderer implements IDataSourceTreeBrowser {

		/**
		 * Loaded once for the class and shared by every instance.
		 */
		private static Icon PRIMARY_KEY_ICON = Images.instance().getIcon("Primary_Key_16X16.png"); //$NON-NLS-1$

		@Override
		public List<? extends IHasSource> getChildren(IHasSource parent) {
			if (parent instanceof IAggregationTable) {
				IAggregationTable table = (IAggregationTable) parent;
				// Copies the fields so that inserting the row field never changes the table's own
				// list. The row field always comes first: fields [A, B] give [row, A, B].
				List<IHasSource> children = new ArrayList<>(table.getAvailableFields());
				children.add(0, table.getRowField());
				return children;
			} else if (parent instanceof IAggregatedDataSource) {
				return ((IAggregatedDataSource) parent).getAvailableTables();
			} else {
				// Everything other than a table or a data source has no children.
				return Collections.emptyList();
			}
		}

		@Override
		public boolean isLeaf(IHasSource parent) {
			// Must agree with getChildren: only data sources and tables can have children. A table
			// with no fields still reports as non-leaf.
			if (parent instanceof IAggregatedDataSource) {
				return false;
			} else if (parent instanceof IAggregationTable) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public String getLabel(IHasSource value) {
			if (value instanceof IAggregatedDataSource) {
				return ((IAggregatedDataSource) value).getLabel();
			} else if (value instanceof IAggregationTable) {
				return ((IAggregationTable) value).getLabel();
			} else if (value instanceof IAggregationField) {
				return ((IAggregationField) value).getLabel();
			}
			// Fallback for other node types; a null value throws NullPointerException.
			return value.toString();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// Must run first: it sets the text, selection colors and default icon, which the lines
			// below override and which getText() reads.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setToolTipText(getTooltipFor(value));
			setFont(getFontFor(value, getFont()));
			setIcon(getIconFor(value));
			// Primary-key fields are drawn as a horizontal row with the key icon after the text. A
			// new panel is built on every call for such rows.
			if (value instanceof IAggregationField && ((IAggregationField) value).isPrimaryKey()) {
				JPanel container = new JPanel();
				container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
				// The trailing space separates the text from the key icon.
				setText(getText() + " "); //$NON-NLS-1$
				container.add(this);
				// A null background makes the container take its parent's background.
				container.setBackground(null);
				container.add(new JLabel(PRIMARY_KEY_ICON));
				// The tree asks the returned component for its tooltip, so the container must
				// carry the same text.
				container.setToolTipText(getToolTipText());
				return container;
			}
			return this;
		}

		@Override
		public String getTooltip(IHasSource node) {
			return getTooltipFor(node);
		}

		@Override
		public Icon getIcon(IAggregatedDataSource source) {
			return getIconFor(source);
		}

		protected String getTooltipFor(Object value) {
			// Any value that is not an IHasSource throws ClassCastException here.
			String tip = "<HTML><div><B>" + getLabel((IHasSource) value) + "</B></div>"; //$NON-NLS-1$ //$NON-NLS-2$
			if (value instanceof IAggregatedDataSource) {
				tip += NameValuePair.Utilities.toHTML(((IAggregatedDataSource) value).getDescription());
			}
			return tip;
		}

		/**
		 * Hook for subclasses; by default the font set by the superclass call is kept.
		 */
		protected Font getFontFor(Object value, Font baseFont) {
			return baseFont;
		}

		protected Icon getIconFor(Object value) {
			// Values that are not a source, table or field get no icon.
			Icon icon = null;
			if (value instanceof IAggregatedDataSource) {
				icon = Images.instance().getIcon("tree/DataSource_20.png"); //$NON-NLS-1$
			} else if (value instanceof IAggregationTable) {
				icon = Images.instance().getIcon("tree/DataTable_20.png"); //$NON-NLS-1$
			} else if (value instanceof IAggregationField) {
				DataType type = ((IAggregationField) value).getType();
				// A null type throws NullPointerException; DataType constants not listed below get
				// the generic column icon.
				switch (type) {
					case Integer:
					case Double:
						icon = Images.instance().getIcon("tree/Number_20_small.png"); //$NON-NLS-1$
						break;
					case Date:
					case DateTime:
						icon = Images.instance().getIcon("tree/Date_20_small.png"); //$NON-NLS-1$
						break;
					case String:
						icon = Images.instance().getIcon("tree/Text_20_small.png"); //$NON-NLS-1$
						break;
					default:
						icon = Images.instance().getIcon("tree/DataSourceColumn_20.png"); //$NON-NLS-1$
						break;
				}
			}
			return icon;
		}

		@Override
		public Set<Class<?>> getAllInterfaces(IHasSource node) {
			return AdaptableUtilities.getAllInterfaces(node);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getInterface(IHasSource node, Class<T> clazz) {
			// The cast is unchecked, so a mismatched result only fails at the caller's assignment.
			return (T) AdaptableUtilities.getInterface(node, clazz);
		}

		/**
		 * The default browser ignores the context. Subclasses that react to refreshes override
		 * this.
		 */
		@Override
		public void setContext(IAggregatedDataSource source, TreeContext context) {
		}

		@Override
		public boolean checkHasFilteredChildrenShowing(IHasSource parent, FilterableTreeModel.Filterable filter) {
			// Looks only one level below the node. Fields use the filter's one-argument test,
			// tables the two-argument test with true. Every other node returns false.
			if (parent instanceof IAggregationTable) {
				return ((IAggregationTable) parent).getAvailableFields().stream().anyMatch(filter);
			} else if (parent instanceof IAggregatedDataSource) {
				return ((IAggregatedDataSource) parent).getAvailableTables().stream().anyMatch(o -> filter.test(o, true));
			}
			return false;
		}

		@Override
		public List<AbstractSimpleAction> getActions(List<Object> selectedNodes, QModelDocumentFrame modelFrame) {
			// No context-menu actions by default.
			return Collections.emptyList();
		}
	}

}
