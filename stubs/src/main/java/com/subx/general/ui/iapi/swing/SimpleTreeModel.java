// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.swing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel over a {@link Model}, which only has to list the children of a node. Children are
 * read once per node and kept until the model says the tree changed; then the nodes that were
 * read are read again and listeners are told what was inserted, removed or changed.
 */
public class SimpleTreeModel implements TreeModel {

    /**
     * The nodes of a tree. Subclasses list children, tell leaves and label nodes, and call
     * notifyTreeChanged when any of that may have changed.
     */
    public abstract static class Model {

        private final List<SimpleTreeModel> treeModels = new CopyOnWriteArrayList<>();

        public abstract Object getRoot();

        public abstract List<? extends Object> getChildrenOf(Object parent);

        public abstract boolean isLeaf(Object node);

        /**
         * @return the text shown for the node; by default its toString, or "" for null
         */
        public String getLabel(Object value) {
            return value == null ? "" : value.toString();
        }

        /**
         * Takes a value edited in the tree for the node. By default edits are ignored.
         */
        public void setModelValue(Object node, Object value) {
        }

        /**
         * Tells the tree models over this model that nodes may have changed. Off the event
         * dispatch thread, the refresh is done later on it.
         */
        public void notifyTreeChanged() {
            if (treeModels.isEmpty()) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                treeModels.forEach(SimpleTreeModel::refresh);
            } else {
                SwingUtilities.invokeLater(() -> treeModels.forEach(SimpleTreeModel::refresh));
            }
        }
    }

    private final Model model;
    private final EventListenerList listeners = new EventListenerList();
    /** Children read per parent node. */
    private Map<Object, List<Object>> children = new HashMap<>();
    private Object root;

    public SimpleTreeModel(Model model) {
        this.model = model;
        this.root = model.getRoot();
        model.treeModels.add(this);
    }

    /**
     * @return the model's label for the node
     */
    public String getLabel(Object value) {
        return model.getLabel(value);
    }

    @Override
    public Object getRoot() {
        return model.getRoot();
    }

    @Override
    public Object getChild(Object parent, int index) {
        List<Object> list = childrenOf(parent);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    @Override
    public int getChildCount(Object parent) {
        return childrenOf(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return model.isLeaf(node);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        return childrenOf(parent).indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        model.setModelValue(path.getLastPathComponent(), newValue);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private synchronized List<Object> childrenOf(Object parent) {
        List<Object> list = children.get(parent);
        if (list == null) {
            list = model.isLeaf(parent) ? new ArrayList<>() : new ArrayList<>(model.getChildrenOf(parent));
            children.put(parent, list);
        }
        return list;
    }

    /**
     * Reads again every node that was read before and tells the listeners the differences. A new
     * root, or children that were both added and removed, are told as a structure change.
     */
    private void refresh() {
        Map<Object, List<Object>> before;
        synchronized (this) {
            before = children;
            children = new HashMap<>();
        }
        Object newRoot = model.getRoot();
        if (newRoot != root || listeners.getListenerCount() == 0) {
            root = newRoot;
            if (newRoot != null) {
                fire(new TreeModelEvent(this, new TreePath(newRoot)), EventType.STRUCTURE);
            }
            return;
        }
        if (root != null) {
            refresh(new TreePath(root), before);
        }
    }

    private void refresh(TreePath path, Map<Object, List<Object>> before) {
        Object parent = path.getLastPathComponent();
        List<Object> old = before.get(parent);
        if (old == null) {
            // Never read, so nothing of it is shown.
            return;
        }
        List<Object> now = childrenOf(parent);
        if (!old.equals(now)) {
            if (isSubsequence(old, now)) {
                fireDifference(path, now, old, EventType.INSERTED);
            } else if (isSubsequence(now, old)) {
                fireDifference(path, old, now, EventType.REMOVED);
            } else {
                fire(new TreeModelEvent(this, path), EventType.STRUCTURE);
                return;
            }
        }
        if (!now.isEmpty()) {
            int[] indices = new int[now.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            fire(new TreeModelEvent(this, path, indices, now.toArray()), EventType.CHANGED);
        }
        for (Object child : now) {
            refresh(path.pathByAddingChild(child), before);
        }
    }

    /**
     * Tells the nodes of the longer list that are not in the shorter one, by their index in the
     * longer list.
     */
    private void fireDifference(TreePath path, List<Object> longer, List<Object> shorter, EventType type) {
        List<Integer> indices = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        int s = 0;
        for (int l = 0; l < longer.size(); l++) {
            if (s < shorter.size() && shorter.get(s).equals(longer.get(l))) {
                s++;
            } else {
                indices.add(l);
                nodes.add(longer.get(l));
            }
        }
        int[] indexArray = indices.stream().mapToInt(Integer::intValue).toArray();
        fire(new TreeModelEvent(this, path, indexArray, nodes.toArray()), type);
    }

    private static boolean isSubsequence(List<Object> shorter, List<Object> longer) {
        int s = 0;
        for (int l = 0; l < longer.size() && s < shorter.size(); l++) {
            if (shorter.get(s).equals(longer.get(l))) {
                s++;
            }
        }
        return s == shorter.size();
    }

    /**
     * The kinds of tree model events, as both this model and AsynchronousTree's model send them.
     */
    enum EventType {
        INSERTED, REMOVED, CHANGED, STRUCTURE
    }

    private void fire(TreeModelEvent event, EventType type) {
        fire(listeners, event, type);
    }

    static void fire(EventListenerList listeners, TreeModelEvent event, EventType type) {
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            switch (type) {
                case INSERTED:
                    l.treeNodesInserted(event);
                    break;
                case REMOVED:
                    l.treeNodesRemoved(event);
                    break;
                case CHANGED:
                    l.treeNodesChanged(event);
                    break;
                default:
                    l.treeStructureChanged(event);
                    break;
            }
        }
    }
}
