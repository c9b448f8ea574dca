// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.browser;

import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.browser.QModelDocumentNode;
import com.sytalin.core.api.browser.QViewNode;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.browser.QModelBrowserUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree of a frame that lists the document's matrix views under the document.
 */
public class ModelBrowser extends JTree implements QModelBrowserUI
{
    private final QModelDocument document;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final Consumer<QViewNode> opener;
    private boolean refreshing;

    /**
     * @param opener shows the view of a node that is selected or double-clicked
     */
    public ModelBrowser(QModelDocument document, String title, Consumer<QViewNode> opener)
    {
        this.document = document;
        this.opener = opener;
        root.setUserObject(title);
        setModel(new DefaultTreeModel(root));
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setShowsRootHandles(true);
        addTreeSelectionListener(e -> {
            if (!refreshing && e.getNewLeadSelectionPath() != null && e.isAddedPath(e.getNewLeadSelectionPath()))
            {
                open(e.getNewLeadSelectionPath());
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null)
                {
                    open(path);
                }
            }
        });
        refresh();
    }

    private void open(TreePath path)
    {
        Object node = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        if (node instanceof QViewNode)
        {
            opener.accept((QViewNode)node);
        }
    }

    /**
     * Lists the views of the model's matrices again, keeping the selection.
     */
    public void refresh()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        List<QModelDocumentNode> selected = getSelection().getSelectedNodes();
        refreshing = true;
        root.removeAllChildren();
        for (QMatrix matrix : document.getModel().getMatrices())
        {
            QViewNode node = document.findDocumentViewNode(document.getModelingMatrixViewFor(matrix));
            if (node != null)
            {
                root.add(new DefaultMutableTreeNode(node, false));
            }
        }
        ((DefaultTreeModel)getModel()).reload();
        expandPath(new TreePath(root));
        for (QModelDocumentNode node : selected)
        {
            TreePath path = pathOf(node);
            if (path != null)
            {
                addSelectionPath(path);
            }
        }
        refreshing = false;
    }

    private TreePath pathOf(QModelDocumentNode node)
    {
        for (int i = 0; i < root.getChildCount(); i++)
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(i);
            if (child.getUserObject() == node)
            {
                return new TreePath(child.getPath());
            }
        }
        return null;
    }

    @Override
    public void setSelectedDocumentNode(QModelDocumentNode node)
    {
        TreePath path = pathOf(node);
        if (path == null)
        {
            refresh();
            path = pathOf(node);
        }
        if (path != null)
        {
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
        else
        {
            clearSelection();
        }
    }

    @Override
    public BrowserSelection getSelection()
    {
        List<QModelDocumentNode> nodes = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        if (paths != null)
        {
            for (TreePath path : paths)
            {
                Object node = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
                if (node instanceof QModelDocumentNode)
                {
                    nodes.add((QModelDocumentNode)node);
                }
            }
        }
        return new BrowserSelection(nodes);
    }
}
