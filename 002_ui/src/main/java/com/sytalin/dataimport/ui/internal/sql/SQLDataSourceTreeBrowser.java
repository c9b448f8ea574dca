/*
 * Supplies the tree view of an SQL aggregated data source: children, labels, tooltips, icons,
 * fonts and context actions. A table's children are its row field (master tables only), then a
 * synthetic JoinTablesNode that groups its joins, then its available fields. A listener registered
 * on the source calls treeChanged for each of the three events it handles. filterFromNextExpand
 * sets a one-shot exclusion set that the next getChildren call hands to the JoinTablesNode it
 * builds, then clears. setContext must run before the tree is queried, because getChildren and the
 * listener use the source and context it stores.
 */
package com.sytalin.dataimport.ui.internal.sql;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.api.sql.XSQLCustomField;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.aggregation.core.internal.sql.SQLAggregationMasterTable;
import com.sytalin.aggregation.ui.internal.Images;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.dataimport.ui.internal.matrix.FilterableTreeModel;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.notification.WeakReferenceListener;
import com.subx.general.ui.api.actions.swing.AbstractSimpleAction;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.ui.iapi.XURLSpecification;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class SQLDataSourceTreeBrowser extends IDataSourceTreeBrowser.Default {
	XSQLAggregatedDataSource source;
	IDataSourceTreeBrowser.TreeContext context;
	/**
	 * One-shot exclusion set for the next expansion; null means no joined tables are excluded.
	 */
	private Set<XSQLAggregationTable> expansionFilter = null;
	
	/**
	 * Allows the underlying tree model to provide a filter when it asks for children 
	 */
	public void filterFromNextExpand(Set<XSQLAggregationTable> set) {
		expansionFilter = set;
	}
	
	@Override
	public void setContext(IAggregatedDataSource src, IDataSourceTreeBrowser.TreeContext ctx) {
		super.setContext(src, ctx);
		// Throws ClassCastException if the source is not an SQL aggregated data source.
		source = (XSQLAggregatedDataSource) src;
		context = ctx;
		source.addListener(WeakReferenceListener.create(listener));
	}

	/**
	 * All three events handled here simply ask the tree context to rebuild.
	 */
	XSQLAggregatedDataSource.Listener listener = new XSQLAggregatedDataSource.ListenerAdapter() {
		@Override
		public void dataSourceTableChanged(XSQLAggregatedDataSource sender, XSQLAggregationTable table) {
			context.treeChanged();
		}
		@Override
		public void dataSourceDidChange(IAggregatedDataSource aggregatedDataSource) {
			context.treeChanged();
		}

		public void dataDidRefresh(IAggregatedDataSource aggregatedDataSource) {
			context.treeChanged();
		}
	};

	@Override
	public List<? extends IHasSource> getChildren(IHasSource node) {
		try {
			if (node instanceof XSQLAggregationTable) {
				XSQLAggregationTable table = (XSQLAggregationTable) node;
				
				List<IHasSource> fields = new ArrayList<IHasSource>();
				// Fields are added first; the join node and row field are then inserted at index 0
				// in turn, so the row field ends up first. Example: a master table with fields a,
				// b and one join gives [row field, joins node, a, b].
				fields.addAll(table.getAvailableFields());
				
				if (table.getJoinedTables().size() > 0) {
					JoinTablesNode prospectiveJoinsNode = new JoinTablesNode(table, expansionFilter);
					// The node is added only if at least one join survives the exclusion set, so a
					// table whose joins are all excluded shows no joins node.
					if ((prospectiveJoinsNode).getJoinedTables().size() > 0)
						fields.add(0, prospectiveJoinsNode);
				}
				if (table instanceof SQLAggregationMasterTable)
					fields.add(0, table.getRowField());
				
				return fields;
			} else if (node instanceof JoinTablesNode)
				return ((JoinTablesNode) node).getJoinedTables();
			else if (node instanceof IAggregatedDataSource)
				return ((IAggregatedDataSource) node).getAvailableTables();
			else
				return super.getChildren(node);
		} finally {
			// Runs for every node type and on exceptions too, so the filter affects only the very
			// next getChildren call.
			expansionFilter = null;
		}
	}

	@Override
	public boolean checkHasFilteredChildrenShowing(IHasSource node, FilterableTreeModel.Filterable filter) {
		if (node instanceof XSQLAggregationTable) {
			// Depth 2 checks the table, its fields, its joined tables and their fields. Joins of
			// joins get depth 0 and return false without being tested.
			return recursivelyCheckShouldShow((XSQLAggregationTable) node, filter, 2);
		} else if (node instanceof JoinTablesNode)
			return ((JoinTablesNode) node).getJoinedTables().stream().anyMatch(jt -> filter.test(jt, true));
		else
			return super.checkHasFilteredChildrenShowing(node, filter);
	}
	
	/**
	 * Checks if the given filter will allow this table or any of its fields or linked tables to be visible
	 * (note that its linked tables will not be checked if depth has been reached)
	 */
	protected boolean recursivelyCheckShouldShow(XSQLAggregationTable table, Predicate<Object> filter, int depth) {
		if (depth <= 0)
			return false;
		if (filter.test(table))
			return true;
		// Checks every field until one matches, so cost grows with the field count of each table
		// visited.
		if (table.getAvailableFields().stream().anyMatch(filter)) // Iterates over every field!
			return true;
		// Recursion decreases depth by one per level of joins, which bounds the walk even if joins
		// form a cycle.
		return table.getJoinedTables().stream().anyMatch(t -> recursivelyCheckShouldShow(t, filter, depth - 1));
	}
	
	
	@Override
	public boolean isLeaf(IHasSource parent) {
		// A joins node is always expandable; getChildren adds one only when it has at least one
		// join.
		if (parent instanceof JoinTablesNode)
			return false;
		return super.isLeaf(parent);
	}
	
	@Override
	public String getLabel(IHasSource value) {
		if (value instanceof XSQLAggregationJoinTable) {
			XSQLAggregationJoinTable table = (XSQLAggregationJoinTable) value;
			// Which column is shown depends on the relationship: ParentIsPrimary shows the child
			// column, ChildIsPrimary the parent column, and any other value shows both as parent =
			// child.
			switch (table.getRelationship()) {
			case ParentIsPrimary:
				return "<html>"+ table.getLabel() +"<span style=\"color:gray;\"> ("+SQLUtilities.unsqlify(table.getChildColumn())+")</span>";
			case ChildIsPrimary:
				return "<html>"+ table.getLabel() +"<span style=\"color:gray;\"> ("+SQLUtilities.unsqlify(table.getParentColumn())+")</span>";
			default:
				return "<html>"+ table.getLabel() +"<span style=\"color:gray;\"> ("+SQLUtilities.unsqlify(table.getParentColumn())+" = "+SQLUtilities.unsqlify(table.getChildColumn())+")</span>";
			}
		} else if (value instanceof JoinTablesNode)
			return "<html>"+Messages.getString("SQLDataSourceTreeBrowser_LinkTablesNodeLabel")+"</html>"; //$NON-NLS-1$ //$NON-NLS-2$
		else
			return super.getLabel(value);
	}

	@Override
	public List<AbstractSimpleAction> getActions(List<Object> nodes, QModelDocumentFrame modelFrame) {
		List<AbstractSimpleAction> actions = new ArrayList<AbstractSimpleAction>();
		// Nodes that are not IHasSource are dropped; if none remain, building the actions is left
		// to the superclass.
		List<IHasSource> target = nodes.stream()
									.filter(IHasSource.class::isInstance)
									.map(IHasSource.class::cast)
									.collect(Collectors.toList());
		if (!target.isEmpty()) {
			// The add-join and custom-field actions act on the first target only, while the remove
			// action below receives the whole selection.
			AbstractSimpleAction action = new AddJoinTableAction(this, target.get(0), modelFrame);
			// Each action is offered only if it is enabled for the given targets.
			if (action.isEnabled())
				actions.add(action);
			action = new AddEditCustomSQLFieldAction(this, target.get(0), modelFrame, false);
			if (action.isEnabled())
				actions.add(action);
			action = new AddEditCustomSQLFieldAction(this, target.get(0), modelFrame, true);
			if (action.isEnabled())
				actions.add(action);
			action = new RemoveFieldJoinAction(this, target, modelFrame);
			if (action.isEnabled())
				actions.add(action);
			return actions;
		} else
			return super.getActions(nodes, modelFrame);
	}
	
	@Override
	protected String getTooltipFor(Object value) {
		String tooltip = super.getTooltipFor(value);
		if (value instanceof XSQLAggregatedDataSource) {
			XSQLAggregatedDataSource source = (XSQLAggregatedDataSource) value;
			// When the URL matches a known specification, the superclass tooltip is replaced
			// entirely by an HTML block; otherwise the connection URL is appended to it.
			XURLSpecification specification = XURLSpecification.cFactory.getURLSpecification(source.getUrl());
			if (specification != null) {
				StringBuffer buffer = new StringBuffer();
				Properties properties = new Properties();
				// If parsing fails, the database name and parameter lines are skipped, but the
				// table line may still be added.
				if (specification.parse(source.getUrl(), properties)) {
					buffer.append("<html><div><b>"); //$NON-NLS-1$
					buffer.append(Messages.getString("SQLDataSourceTreeBrowser_Database")); //$NON-NLS-1$
					buffer.append("</b>: "); //$NON-NLS-1$
					buffer.append(specification.getName());
					buffer.append("</div>"); //$NON-NLS-1$
					for (XURLSpecification.Parameter parameter : specification.getParameters()) {
						String val = (String) properties.get(parameter.getId());
						// Parameters missing from the parsed URL, or with empty values, are left
						// out.
						if (null != val && val.length() > 0) {
							buffer.append("<div><b>"); //$NON-NLS-1$
							buffer.append(parameter.getLabel());
							buffer.append("</b>: "); //$NON-NLS-1$
							buffer.append(val);
							buffer.append("</div>"); //$NON-NLS-1$
						}
					}
				}
				if (source.getTableName() != null) {
					buffer.append("<div><b>"); //$NON-NLS-1$
					buffer.append(Messages.getString("SQLDataSourceTreeBrowser_Table")); //$NON-NLS-1$
					buffer.append("</b>: "); //$NON-NLS-1$
					buffer.append(source.getTableName());
					buffer.append("</div>"); //$NON-NLS-1$
				}
				tooltip = buffer.toString();
			} else {
				tooltip += Messages.getString("SQLDataSourceTreeBrowser_Connection") + ":" + source.getUrl(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (value instanceof XSQLAggregationTable) {
			// Tables keep the superclass tooltip and append a table line; join tables also get a
			// link line of parent column = child column.
			StringBuffer buffer = new StringBuffer(tooltip);
			buffer.append("<div><b>"); //$NON-NLS-1$
			buffer.append(Messages.getString("SQLDataSourceTreeBrowser_Table")); //$NON-NLS-1$
			buffer.append("</b>: "); //$NON-NLS-1$
			buffer.append(((XSQLAggregationTable)value).getName());
			buffer.append("</div>"); //$NON-NLS-1$
			if (value instanceof XSQLAggregationJoinTable) {
				XSQLAggregationJoinTable jtable = (XSQLAggregationJoinTable) value;
				buffer.append("<div><b>Link</b> :"); //$NON-NLS-1$
				buffer.append(SQLUtilities.unsqlify(jtable.getParentColumn()));
				buffer.append(" = ");
				buffer.append(SQLUtilities.unsqlify(jtable.getChildColumn()));
				buffer.append("</div>"); //$NON-NLS-1$
			}
			tooltip = buffer.toString();
		} else if (value instanceof XSQLField) {
			if (value instanceof XSQLCustomField) {
				// Custom fields replace the superclass tooltip with their raw SQL, cut to 50
				// characters plus "..."; an 80-character statement shows its first 50 characters.
				String sql = ((XSQLCustomField) value).getRawSQL();
				if (sql.length() > 50)
					sql = sql.substring(0, 50) + "..."; //$NON-NLS-1$
				tooltip = MessageFormat.format(Messages.getString("SQLDataSourceTreeBrowser_CustomFieldTooltip"), sql); //$NON-NLS-1$		
			} else {
				XSQLField field = (XSQLField) value;
				// Ordinary columns keep the superclass tooltip and append their name and type.
				StringBuffer buffer = new StringBuffer(tooltip);
				buffer.append("<div><b>"); //$NON-NLS-1$
				buffer.append(Messages.getString("SQLDataSourceTreeBrowser_Column")); //$NON-NLS-1$
				buffer.append("</b>: "); //$NON-NLS-1$
				buffer.append(field.getName());
				buffer.append("</div>"); //$NON-NLS-1$
				buffer.append("<div><b>"); //$NON-NLS-1$
				buffer.append(Messages.getString("SQLDataSourceTreeBrowser_Type")); //$NON-NLS-1$
				buffer.append("</b>: "); //$NON-NLS-1$
				buffer.append(field.getType());
				buffer.append("</div>"); //$NON-NLS-1$
				tooltip = buffer.toString();
			}
		}
		return tooltip;
	}

	@Override
	protected Icon getIconFor(Object value) {
		// Join tables are also XSQLAggregationTable instances, so they share the table icon.
		if (value instanceof XSQLAggregationTable)
			return Images.instance().getIcon("tree/DataTableJoin_20.png"); 
		else if (value instanceof JoinTablesNode)
			return JoinTablesNode.sIcon;
		else
			return super.getIconFor(value);
	}
	
	@Override
	protected Font getFontFor(Object value, Font baseFont) {
		// Custom fields are shown in italic; every other node takes the superclass font made
		// plain.
		if (value instanceof XSQLCustomField)
			return baseFont.deriveFont(Font.ITALIC);
		else
			return super.getFontFor(value, baseFont).deriveFont(Font.PLAIN);
	}

	/**
	 * A node that groups the tables joined to a given table. Joins whose child table is in the
	 * excludes set are left out.
	 */
	public static class JoinTablesNode implements IHasSource {
		/**
		 * Loaded once for the class, when JoinTablesNode is first initialised.
		 */
		static Icon sIcon = Images.instance().getIcon("tree/LinkTables.png");
		final XSQLAggregationTable parent;
		private Set<XSQLAggregationTable> excludes;
		
		public JoinTablesNode(XSQLAggregationTable table, Set<XSQLAggregationTable> excludes) {
			parent = table;
			// A null exclusion set is replaced with an empty set, so getJoinedTables never has to
			// check for null.
			this.excludes = excludes == null ? new HashSet<>() : excludes;
		}
		
		public XSQLAggregationTable getParentTable() {
			return parent;
		}
		
		public List<XSQLAggregationJoinTable> getJoinedTables() {
			// The list is rebuilt from the parent's current joins on each call, so it follows
			// later model changes, but the exclusion set stays fixed.
			List<XSQLAggregationJoinTable> result = new ArrayList<>();
			for (XSQLAggregationJoinTable join : parent.getJoinedTables()) {
				if (!excludes.contains(join.getChildTable()))
					result.add(join);
			}
			return result;
		}
		
		@Override
		public IAggregatedDataSource getSource() {
			return parent.getSource();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			JoinTablesNode other = (JoinTablesNode) obj;
			if (parent == null) {
				if (other.parent != null)
					return false;
			} else if (!parent.equals(other.parent))
				return false;
			return true;
		}
	}
	
}
