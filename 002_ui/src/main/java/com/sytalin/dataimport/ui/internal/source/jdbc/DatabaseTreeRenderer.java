/*
 * Draws metadata tree cells with the default Swing renderer, then swaps the icon for the kind of
 * database object a MetaDataTreeModel.Node wraps: database or catalog, schema, table, column or
 * primary-key column. Cells that are not nodes keep the icon the default renderer chose.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.ui.internal.Images;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DatabaseTreeRenderer extends DefaultTreeCellRenderer
{

	/**
	 * The icons are static, so they are loaded once when the class is initialised and shared by
	 * every renderer instance.
	 */
	private static Icon databaseIcon = Images.instance().getIcon("tree/DataSource_20.png");

	private static Icon schemaIcon = Images.instance().getIcon("tree/DataSourceSchema_20.png");

	private static Icon tableIcon = Images.instance().getIcon("tree/DataTable_20.png");

	private static Icon fieldIcon = Images.instance().getIcon("tree/DataSourceColumn_20.png");

	private static Icon primaryKeyIcon = Images.instance().getIcon("PrimaryKey_16.png");

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
	{
		// The superclass fills in text, colours and a default icon; only the icon is replaced
		// below.
		JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof MetaDataTreeModel.Node)
		{
			AbstractDatabaseObject<?> ddo = ((MetaDataTreeModel.Node) value).getDatabaseObject();

			// Branches are tested in order and the first match wins, so the column case comes
			// before the broader object case. A node whose object fits no branch, including a null
			// object, gets no icon.
			if (ddo instanceof DatabaseColumn)
			{
				label.setIcon(((DatabaseColumn) ddo).isPrimaryKey() ? primaryKeyIcon : fieldIcon);
			}
			else if (ddo instanceof DatabaseObject)
			{
				label.setIcon(tableIcon);
			}
			else if (ddo instanceof DatabaseSchema)
			{
				label.setIcon(schemaIcon);
			}
			else if ((ddo instanceof DatabaseCatalog) || (ddo instanceof Database))
			{
				label.setIcon(databaseIcon);
			}
			else
			{
				label.setIcon(null);
			}
		}
		return label;
	}
}
