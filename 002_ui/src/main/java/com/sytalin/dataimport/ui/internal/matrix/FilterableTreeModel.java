package com.sytalin.dataimport.ui.internal.matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Adds a filter to an existing {@link TreeModel}. Models of this class are read-only.
 */
public class FilterableTreeModel implements TreeModel {
    /**
     * Filter consulted by the model. When hasFilter() is false the model passes every call
     * straight to the wrapped model and the cache is never used. The model calls only the
     * two-argument test, always with true.
     */
    public interface Filterable extends Predicate<Object> {
        /**
         * Called to indicate if children should be filtered.
         * 
         * @return true if children should be filtered; false indicates all children should be accepted
         */
        public boolean hasFilter();

        /**
         * Test if an item should be accepted.
         * 
         * @param object
         *            the object in the tree model that is being tested
         * @param filteringItem
         *            flag passed along by the model; this model always passes true
         * @return true if the item should be displayed; otherwise false
         */
        public boolean test(Object object, boolean filteringItem);
    }

    protected EventListenerList listeners = new EventListenerList();
    private TreeModel actualModel;
    private Filterable filter;

    /**
     * Filtered children keyed by parent node. It is filled only while the filter is active. It is
     * cleared on every change in the wrapped model and on updateFilter, so entries never outlive
     * the data they were built from.
     */
    private Map<Object, List<Object>> filteredTreeCache = new HashMap<>();

    private boolean displayNoMatches = true;

    /**
     * Create a filterable model.
     * 
     * @param model
     *            the tree model to be filtered
     * @param filter
     *            the filter to be applied
     */
    public FilterableTreeModel(TreeModel model, Filterable filter) {
        this(model, filter, true);
    }

    /**
     * Create a filterable model.
     * 
     * @param model
     *            the tree model to be filtered
     * @param filter
     *            the filter to be applied
     * @param displayNoMatchesNode
     *            if true a leaf node will be displayed under the root if the filter results in no matches
     */
    public FilterableTreeModel(TreeModel model, Filterable filter, boolean displayNoMatchesNode) {
        actualModel = model;
        this.filter = filter;
        displayNoMatches = displayNoMatchesNode;
        // Each forwarded event names this model as its source. The cache is cleared before any
        // translation, so the child indices are looked up in freshly filtered lists.
        actualModel.addTreeModelListener(new TreeModelListener() {

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                clearCache();
                TreeModelEvent e2 = translateEvent(e);
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeStructureChanged(e2);
                }
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
                clearCache();
                // Removed children are no longer in the wrapped model, so their filtered indices
                // cannot be found. The removal is therefore reported as a structure change of the
                // parent path.
                TreeModelEvent e2 = new TreeModelEvent(FilterableTreeModel.this, e.getPath());
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeStructureChanged(e2);
                }
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                clearCache();
                TreeModelEvent e2 = translateEvent(e);
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesInserted(e2);
                }
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                clearCache();
                TreeModelEvent e2 = translateEvent(e);
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesChanged(e2);
                }
            }

            // Used for clearing out any item indices that have been filtered out
            private TreeModelEvent translateEvent(TreeModelEvent e) {
                // Children that the filter rejects get index -1 from getIndexOfChild and are
                // dropped. For example, if b is filtered out of inserted children a, b, c, only a
                // and c are forwarded, with their indices in the filtered list.
                Object parent = e.getTreePath().getLastPathComponent();
                List<Object> objects = new ArrayList<>();
                List<Integer> indices = new ArrayList<>();
                if (e.getChildren() != null) {
                    for (Object obj : e.getChildren()) {
                        int index = getIndexOfChild(parent, obj);
                        if (index >= 0) {
                            objects.add(obj);
                            indices.add(index);
                        }
                    }
                }
                int[] indicesArr = new int[indices.size()];
                for (int i = 0; i < indices.size(); i++) {
                    indicesArr[i] = indices.get(i);
                }
                // If no child survives, the event carries an empty index array and null children,
                // as in a path-only event.
                Object[] array = objects.isEmpty() ? null : objects.toArray();
                return new TreeModelEvent(FilterableTreeModel.this, e.getTreePath().getPath(), indicesArr, array);
            }

        });
    }

    /**
     * Turning the placeholder on or off changes the root's children, so the cache is rebuilt and a
     * structure change is fired.
     */
    public void setDisplayNoMatches(boolean flag) {
        displayNoMatches = flag;
        updateFilter();
    }

    @Override
    public Object getRoot() {
        return actualModel.getRoot();
    }

    /**
     * After a change in a filter, update the filter
     */
    public void updateFilter() {
        // The cache must be cleared before listeners are told, or they would read children
        // filtered by the old rule.
        clearCache();
        treeChanged();
    }

    protected void clearCache() {
        filteredTreeCache.clear();
    }

    protected List<Object> filterList(List<? extends Object> list) {
        return list.stream()
                      .filter(o -> filter.test(o, true))
                      .collect(Collectors.toList());
    }

    /**
     * Returns the wrapped model's children of parent that pass the filter, in their original
     * order, and caches the list. It always reads the wrapped model, whether or not a filter is
     * active.
     */
    public List<? extends Object> getFilteredChildren(Object parent) {
        List<Object> children = filteredTreeCache.get(parent);
        if (children == null) {
            int end = actualModel.getChildCount(parent);
            List<Object> actualChildren = new ArrayList<>(end);
            for (int ct = 0; ct < end; ct++) {
                actualChildren.add(actualModel.getChild(parent, ct));
            }

            children = filterList(actualChildren);
            // if nothing under the root matches, add a single child that says No Matches
            if (children.isEmpty() && parent == getRoot() && displayNoMatches) {
                children = Collections.singletonList(Messages.getString("FilterableTreeModel.NoMatches"));
            }
            filteredTreeCache.put(parent, children);
        }
        return children;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Indices come from the filtered list only while a filter is active. Otherwise they are
        // the wrapped model's own indices, and the placeholder is never shown.
        if (filter.hasFilter()) {
            return getFilteredChildren(parent).get(index);
        }
        return actualModel.getChild(parent, index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (filter.hasFilter()) {
            return getFilteredChildren(parent).size();
        }
        return actualModel.getChildCount(parent);
    }

    @Override
    public boolean isLeaf(Object node) {
        // The placeholder is a String, so any String node is reported as a leaf without asking the
        // wrapped model, which does not hold it.
        return (node instanceof String) || actualModel.isLeaf(node); // the No Matches node is a string
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (filter.hasFilter()) {
            return getFilteredChildren(parent).indexOf(child);
        }
        return actualModel.getIndexOfChild(parent, child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // The wrapped model is never changed here. Listeners are only told that the node changed.
        // The path's last component is treated as the parent, and newValue is looked up among its
        // filtered children.
        Object parent = path.getLastPathComponent();
        TreeModelEvent e;

        int index;
        // If newValue is null or not among those children, the event carries the path only.
        if (newValue != null && (index = getIndexOfChild(parent, newValue)) >= 0) {
            e = new TreeModelEvent(this, path, new int[] { index }, new Object[] { newValue });
        } else {
            e = new TreeModelEvent(this, path);
        }

        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesChanged(e);
        }
    }

    public void treeChanged() {
        // The structure change is fired from the root, so views rebuild the whole tree.
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(getRoot()));
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(e);
        }
    }
}
