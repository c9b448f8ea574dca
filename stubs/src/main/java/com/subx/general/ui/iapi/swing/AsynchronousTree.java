// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree whose model may be slow to list children. The model given to setModel is wrapped (see
 * {@link #wrapModel}) so that children are fetched on a background thread; until they arrive the
 * node shows one "Loading..." child. Each time a fetch has been put into the tree,
 * {@link #fetchCompleted()} is called on the event dispatch thread.
 */
public class AsynchronousTree extends JTree {

    /** The child shown under a node whose children are being fetched. */
    private static final String LOADING = "Loading...";

    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tree-fetcher");
        thread.setDaemon(true);
        return thread;
    });

    public AsynchronousTree() {
        super((TreeModel) null);
    }

    /**
     * Installs the model, wrapped by {@link #wrapModel}; null removes the model.
     */
    @Override
    public void setModel(TreeModel model) {
        super.setModel(model == null ? null : wrapModel(model));
    }

    /**
     * Wraps the model given to setModel. The base wrapper fetches children in the background;
     * subclasses may wrap its result further.
     */
    protected TreeModel wrapModel(TreeModel baseModel) {
        return new FetchingTreeModel(baseModel);
    }

    /**
     * Called on the event dispatch thread after fetched children have been put into the tree.
     */
    protected void fetchCompleted() {
    }

    /**
     * Lists each node's children from the wrapped model on the fetcher thread, once, and keeps
     * them until the wrapped model reports a change under that node.
     */
    private class FetchingTreeModel implements TreeModel {

        private final TreeModel base;
        private final EventListenerList listeners = new EventListenerList();
        private final Map<Object, List<Object>> fetched = new HashMap<>();
        private final Map<Object, Object> parents = new HashMap<>();
        private final Set<Object> fetching = new HashSet<>();
        /** Nodes that changed while they were being fetched, to be fetched again. */
        private final Set<Object> stale = new HashSet<>();

        FetchingTreeModel(TreeModel base) {
            this.base = base;
            base.addTreeModelListener(new TreeModelListener() {
                @Override
                public void treeNodesChanged(TreeModelEvent e) {
                    baseChanged(e, SimpleTreeModel.EventType.CHANGED);
                }

                @Override
                public void treeNodesInserted(TreeModelEvent e) {
                    baseChanged(e, SimpleTreeModel.EventType.INSERTED);
                }

                @Override
                public void treeNodesRemoved(TreeModelEvent e) {
                    baseChanged(e, SimpleTreeModel.EventType.REMOVED);
                }

                @Override
                public void treeStructureChanged(TreeModelEvent e) {
                    baseChanged(e, SimpleTreeModel.EventType.STRUCTURE);
                }
            });
        }

        @Override
        public Object getRoot() {
            return base.getRoot();
        }

        @Override
        public Object getChild(Object parent, int index) {
            List<Object> children = childrenOf(parent);
            if (children == null) {
                return index == 0 ? LOADING : null;
            }
            return index >= 0 && index < children.size() ? children.get(index) : null;
        }

        @Override
        public int getChildCount(Object parent) {
            List<Object> children = childrenOf(parent);
            return children == null ? 1 : children.size();
        }

        @Override
        public boolean isLeaf(Object node) {
            return node == LOADING || base.isLeaf(node);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            List<Object> children = childrenOf(parent);
            if (children == null) {
                return child == LOADING ? 0 : -1;
            }
            return children.indexOf(child);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            base.valueForPathChanged(path, newValue);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(TreeModelListener.class, l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(TreeModelListener.class, l);
        }

        /**
         * @return the fetched children, or null while they are being fetched
         */
        private List<Object> childrenOf(Object parent) {
            if (parent == LOADING || base.isLeaf(parent)) {
                return Collections.emptyList();
            }
            List<Object> children = fetched.get(parent);
            if (children == null && fetching.add(parent)) {
                FETCHER.execute(() -> fetch(parent));
            }
            return children;
        }

        /** Runs on the fetcher thread. */
        private void fetch(Object parent) {
            List<Object> children;
            try {
                children = readBase(parent);
            } catch (RuntimeException e) {
                System.err.println("Listing the children of " + parent + " failed: " + e);
                children = new ArrayList<>();
            }
            List<Object> result = children;
            SwingUtilities.invokeLater(() -> fetchDone(parent, result));
        }

        private List<Object> readBase(Object parent) {
            List<Object> children = new ArrayList<>();
            int count = base.getChildCount(parent);
            for (int i = 0; i < count; i++) {
                children.add(base.getChild(parent, i));
            }
            return children;
        }

        private void fetchDone(Object parent, List<Object> children) {
            fetching.remove(parent);
            if (stale.remove(parent)) {
                // The node changed during the fetch; fetch it again.
                childrenOf(parent);
                return;
            }
            putChildren(parent, children);
            TreePath path = pathTo(parent);
            if (path != null) {
                fire(new TreeModelEvent(this, path), SimpleTreeModel.EventType.STRUCTURE);
            }
            // A model no longer listened to has been replaced in the tree.
            if (listeners.getListenerCount() > 0) {
                fetchCompleted();
            }
        }

        private void putChildren(Object parent, List<Object> children) {
            fetched.put(parent, children);
            for (Object child : children) {
                parents.put(child, parent);
            }
        }

        private TreePath pathTo(Object node) {
            List<Object> nodes = new ArrayList<>();
            Object root = getRoot();
            Object current = node;
            while (current != null) {
                nodes.add(0, current);
                if (current.equals(root)) {
                    return new TreePath(nodes.toArray());
                }
                current = parents.get(current);
            }
            return null;
        }

        /**
         * Passes a change of the wrapped model on. Under a node whose children were fetched, the
         * children are read again at once (the wrapped model has just listed them) so the event
         * keeps its indices. A node being fetched is fetched again; changes under nodes never
         * fetched are not shown anywhere and are dropped.
         */
        private void baseChanged(TreeModelEvent e, SimpleTreeModel.EventType kind) {
            TreePath path = e.getTreePath();
            if (path == null) {
                return;
            }
            Object node = path.getLastPathComponent();
            if (kind == SimpleTreeModel.EventType.STRUCTURE) {
                if (path.getPathCount() == 1) {
                    fetched.clear();
                    parents.clear();
                    stale.addAll(fetching);
                } else {
                    fetched.remove(node);
                    if (fetching.contains(node)) {
                        stale.add(node);
                    }
                }
                fire(new TreeModelEvent(this, path), SimpleTreeModel.EventType.STRUCTURE);
                return;
            }
            if (fetching.contains(node)) {
                stale.add(node);
                return;
            }
            if (!fetched.containsKey(node)) {
                return;
            }
            if (kind != SimpleTreeModel.EventType.CHANGED) {
                putChildren(node, readBase(node));
            }
            fire(new TreeModelEvent(this, path, e.getChildIndices(), e.getChildren()), kind);
        }

        private void fire(TreeModelEvent event, SimpleTreeModel.EventType kind) {
            SimpleTreeModel.fire(listeners, event, kind);
        }
    }
}
