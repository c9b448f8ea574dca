// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.ui.iapi;

import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseParent;
import com.subx.jdbc.core.iapi.meta.Database;

import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model of a database's structure: the database, its catalogs, schemas, tables and
 * columns, each wrapped in a Node. Children are read from the database when a node is first
 * opened; the host is told while that happens.
 */
public class MetaDataTreeModel implements TreeModel
{
    /**
     * The component that shows the tree.
     */
    public interface IMetaDataHost
    {
        /**
         * Told true while the model reads from the database, and false afterwards.
         */
        void setFetchingData(boolean fetchingData);

        Component getComponent();
    }

    /**
     * A node of the tree, for one database object.
     */
    public class Node
    {
        private final Node parent;
        private final AbstractDatabaseObject<?> databaseObject;
        private List<Node> children;

        Node(Node parent, AbstractDatabaseObject<?> databaseObject)
        {
            this.parent = parent;
            this.databaseObject = databaseObject;
        }

        public AbstractDatabaseObject<?> getDatabaseObject()
        {
            return databaseObject;
        }

        /**
         * @return the parent node, null for the root
         */
        public Node getParent()
        {
            return parent;
        }

        public String getLabel()
        {
            return databaseObject.getName();
        }

        /**
         * @return the child nodes, read from the database on the first call; empty for a column
         *         and when the database cannot be read
         */
        public synchronized List<Node> getChildren()
        {
            if (children == null)
            {
                children = new ArrayList<>();
                if (databaseObject instanceof AbstractDatabaseParent)
                {
                    host.setFetchingData(true);
                    try
                    {
                        for (AbstractDatabaseObject<?> child : ((AbstractDatabaseParent<?, ?>)databaseObject).getChildren())
                        {
                            children.add(new Node(this, child));
                        }
                    }
                    catch (SQLException e)
                    {
                        Logger.getLogger(MetaDataTreeModel.class.getName()).log(Level.WARNING,
                            "The children of " + databaseObject.getName() + " could not be read", e);
                    }
                    finally
                    {
                        host.setFetchingData(false);
                    }
                }
            }
            return children;
        }

        boolean isLeaf()
        {
            return !(databaseObject instanceof AbstractDatabaseParent);
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
    }

    private final IMetaDataHost host;
    private final Node root;
    private final EventListenerList listeners = new EventListenerList();

    public MetaDataTreeModel(Database database, IMetaDataHost host)
    {
        this.host = host;
        this.root = new Node(null, database);
    }

    @Override
    public Node getRoot()
    {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        return ((Node)parent).getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        return ((Node)parent).getChildren().size();
    }

    @Override
    public boolean isLeaf(Object node)
    {
        return ((Node)node).isLeaf();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        // The structure of a database is not edited through the tree.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return parent instanceof Node ? ((Node)parent).getChildren().indexOf(child) : -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener)
    {
        listeners.add(TreeModelListener.class, listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener)
    {
        listeners.remove(TreeModelListener.class, listener);
    }
}
