/*
 * Shows the table and field structure of an aggregated data source as a Swing tree and lets the
 * user select and drag fields out of it. Children, labels and cell renderers for each node come
 * from a browser per data source, fetched from a registry and cached in a weak map. The raw
 * DataSourceTreeModel is wrapped in a SimpleTreeModel and then a FilterableTreeModel, which calls
 * back into test to hide nodes that fail the type filter or search pattern. Expanded paths are
 * saved before each filter change and re-expanded afterwards. A custom selection model, transfer
 * handler and tree UI restrict multi-selection to sibling fields, package fields for drag and
 * drop, and route double clicks and popup triggers.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLAggregationJoinTable;
import com.sytalin.aggregation.core.internal.sql.SQLAggregationMasterTable;
import com.sytalin.aggregation.ui.api.FieldList;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.dataimport.ui.internal.Images;
import com.sytalin.dataimport.ui.internal.sql.SQLDataSourceTreeBrowser;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.PatternUtilities;
import com.subx.general.core.iapi.change.AfterChange;
import com.subx.general.core.iapi.change.SingletonAfterChange;
import com.subx.general.core.iapi.collection.ArrayUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.iapi.SwingNotifyChange;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.dnd2.IDragSource;
import com.subx.general.ui.iapi.dnd2.SubxDragSupport;
import com.subx.general.ui.iapi.dnd2.SubxTransferHandler;
import com.subx.general.ui.iapi.plaf.SubxTreeUI;
import com.subx.general.ui.iapi.swing.AsynchronousTree;
import com.subx.general.ui.iapi.swing.SimpleTreeModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This is the actual tree in the Data panel which shows the table and field
 * structure of the database source.  It has the FilterableTreeModel inside it.
 */
public class DataSourceTree extends AsynchronousTree implements IDragSource, FilterableTreeModel.Filterable {

    /**
     * Type categories used by test: DATES keeps Date and DateTime fields, NUMBERS keeps Double and
     * Integer, TEXT keeps String, and ALL adds no restriction, so hasFilter treats it as no
     * filter.
     */
    enum FieldFilter {
        ALL,
        NUMBERS,
        TEXT,
        DATES
    }

    /**
     * Pluggable action for double clicks; invokeDoubleClickAction checks isEnabled before it calls
     * performAction on the same path.
     */
    public interface ITreeAction {
        /** Tests if the action is enabled for the given item */
        boolean isEnabled( TreePath path );
        /** Performs the action on the given item */
        void performAction( TreePath path );
    }

    /** Data flavor used when dragging fields out of the tree */
    static public final DataFlavor FIELDS_FLAVOR = SubxDragSupport.createDataFlavor(FieldList.class, "DataImportFieldsFlavor");

    /**
     * Source shown by the tree; setDataSource compares by identity, so passing the same instance
     * again does not rebuild the model.
     */
    protected IAggregatedDataSource dataSource;

    /** model which is wrapped in a SimpleTreeModel inside a FilterableTreeModel in order to filter by textual search */
    protected DataSourceTreeModel dataSourceTreeModel;

    /**
     * Owner component that supplies the aggregation matrix, the context menu, the operation
     * context for async work and the update call made after tree changes.
     */
    protected DataImportTreeComponent parent;

    // browsers per data source, which query for children and provide labels
    protected Map<IAggregatedDataSource, IDataSourceTreeBrowser> browsers = new WeakHashMap<IAggregatedDataSource, IDataSourceTreeBrowser>();

    /**
     * May be null, in which case invokeDoubleClickAction returns false and the double click is
     * left unconsumed.
     */
    protected ITreeAction doubleClickAction;

    /** The filter currently being applied to the model */
    protected FieldFilter filter = FieldFilter.ALL;

    /** The pattern used in the search field */
    protected java.util.regex.Pattern filterPattern;

    /**
     * Paths re-expanded by setExpandedPaths after filter changes and after each asynchronous
     * fetch; cacheExpandedPaths and autoExpandSingleTable clear it, while expandAll appends to it.
     */
    private List<TreePath> expandedPaths = new ArrayList<TreePath>();

    /** push the drag initialization into the owner */
    private Consumer<Transferable> dragInitiationCallback;
    /**
     * Both drag callbacks stay null until setDragCallbacks is called and are checked for null
     * before use.
     */
    private Runnable dragFinishedCallback;

    /**
     * One shared checkbox is returned by the renderer for every row field node; its state is reset
     * from the matrix on each paint, and clicks on it are handled by the tree's mouse listener,
     * because a renderer component only paints and receives no events.
     */
    private JCheckBox allRowsCheckbox;

    /**
     * Handed to each browser in getBrowser; when a browser reports a change, the current model is
     * notified and the parent's update is posted to run after the current change.
     */
    IDataSourceTreeBrowser.TreeContext treeContext = new IDataSourceTreeBrowser.TreeContext() {
        public void treeChanged() {
            getDataSourceTreeModel().treeChanged();
            AfterChange.post(parent::update);
        }
    };

    /**
     * Creates the browser for a source on first use, gives it the shared tree context once and
     * caches it; weak keys let entries drop when a source is no longer referenced elsewhere.
     */
    IDataSourceTreeBrowser getBrowser(IAggregatedDataSource source) {
        IDataSourceTreeBrowser browser = browsers.get(source);
        if (browser == null) {
            browser = IDataSourceTreeBrowser.cRegistry.getBrowser(source);
            browser.setContext(source, treeContext);
            browsers.put(source, browser);
        }
        return browser;
    }

    /**
     * setDataSource runs before the other settings so the model build is queued first; the rest
     * configures a hidden root, a custom renderer, drag support and the restricted selection
     * model.
     */
    public DataSourceTree(IAggregatedDataSource dataSource, DataImportTreeComponent parent) {
        this.parent = parent;
        setDataSource(dataSource);
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new DataSourceRenderer());
        setEditable(false);
        setExpandsSelectedPaths(true);
        setInvokesStopCellEditing(true);
        setDragEnabled(true);
        // The selection model has to be replaced before setSelectionMode, because the mode is
        // stored on the model instance and would be lost with the old one.
        setSelectionModel( new TreeSelectionModel() );
        getSelectionModel().setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        // Never vetoes; it only tells the SQL browser which tables are already on the path being
        // expanded.
        addTreeWillExpandListener(new JoinExpansionLimiter());

        allRowsCheckbox = new JCheckBox(Messages.getString("DataSourceTree.AllRowsLabel"));
        allRowsCheckbox.setBackground(null);
        addMouseListener(new MouseAdapter() {
            // Remembered on press so that the include-all-rows toggle fires only when press and
            // release land on the same row.
            protected TreePath pressedPath;

            public void mousePressed(MouseEvent e) {
                pressedPath = getPathForLocation(e.getX(), e.getY());
            }
            public void mouseReleased(MouseEvent e) {
                QAggregationMatrix matrix = parent.getAggregationMatrix();
                // When the matrix cannot include all rows, clicks on the row field do nothing
                // here, which matches the checkbox being rendered disabled.
                if (matrix.canIncludeAllRows()) {
                    // Make sure the mouse was pressed AND released over the include all rows field.
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null && path.equals(pressedPath) && path.getLastPathComponent() instanceof IAggregationRowField) {
                        // The new state is the inverse of the current one: if all rows are
                        // included, include is false, the operation runs under the remove label
                        // and calls setAutoIncludeAllRows(false) through the parent's operation
                        // context.
                        boolean include = !matrix.isIncludeAllRows();
                        AsyncUtilities.runOperation(parent, include ? Messages.getString("DataSourceTree.IncludeLabel") : Messages.getString("DataSourceTree.RemoveLabel"),
                            parent.getOperationContext(), (VoidOperation)() -> matrix.setAutoIncludeAllRows(include));
                        e.consume();
                    }
                }
            }
        } );
        // Matrix changes can alter the checkbox state without any tree model change, so the tree
        // is repainted after the change is posted.
        parent.getAggregationMatrix().addListener(new QAggregationMatrix.Listener() {
            public void includeAllRowsChanged(QAggregationMatrix matrix, boolean includeAllRows) {
                repaintInChange();
            }

            public void useHistoryCategoryChanged(QAggregationMatrix aggregationMatrix, boolean useHistory) {
                repaintInChange();
            }

            private void repaintInChange() {
                SingletonAfterChange.post(DataSourceTree.this::repaint, false);
            }
        });
    }

    /**
     * The model is created on the Event Dispatch Thread and passed to setModel, whose wrapping
     * adds the filtering layer; getModel relies on that wrapping.
     */
    public void setDataSource(IAggregatedDataSource dataSource) {
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;

            // create the model inside the Event Dispatch Thread
            UIUtilities.invokeInEventDispatchThread(this, () -> {
                dataSourceTreeModel = new DataSourceTreeModel(dataSource);
                setModel(new SimpleTreeModel(dataSourceTreeModel));
            });
        }
        // Runs even when the source is unchanged, and is deferred so that it comes after the
        // queued model creation.
        XSwingUtilities.invokeLater(this, this::autoExpandSingleTable);
    }

    /**
     * Adds the filtering layer on top of whatever the base class wraps, with this tree as the
     * Filterable that decides which nodes show.
     */
    protected TreeModel wrapModel(TreeModel baseModel) {
        return new FilterableTreeModel(super.wrapModel(baseModel), this);
    }

    /**
     * The cast holds only because wrapModel always produces a FilterableTreeModel.
     */
    public FilterableTreeModel getModel() {
        return (FilterableTreeModel)super.getModel();
    }

    /**
     * Called when an asynchronous fetch finishes, so remembered paths whose children have just
     * arrived are expanded again.
     */
    protected void fetchCompleted() {
        setExpandedPaths();
    }

    /**
     * Replaces the remembered expansions with the single path root to table when the source has a
     * table, so that table opens by default.
     */
    private void autoExpandSingleTable() {
        expandedPaths.clear();
        if (dataSource.getTable() != null) {
            Object table = dataSource.getTable();
            TreePath path = new TreePath(new Object[] {getModel().getRoot(), table});
            expandedPaths.add(path);
            getModel().getChildCount(table);   // start loading the table's children before expanding
            expandPath(path);
        }
    }

    /**
     * Ignores a call with the current filter; otherwise it saves the expansion, lets the model
     * re-run test on the new filter and restores the expansion later on the event queue, e.g.
     * switching ALL to DATES hides non-date fields but keeps the same tables open.
     */
    protected void setFilter(FieldFilter filter) {
        if (filter != this.filter) {
            cacheExpandedPaths();
            this.filter = filter;
            getModel().updateFilter();
            XSwingUtilities.invokeLater(this, () -> setExpandedPaths());
        }
    }

    /**
     * getExpandedDescendants returns null when the root path is not expanded, which leaves the
     * list empty.
     */
    protected void cacheExpandedPaths() {
        expandedPaths.clear();
        Enumeration<TreePath> paths = getExpandedDescendants(new TreePath(getModel().getRoot()));
        if (paths != null) {
            while (paths.hasMoreElements())
                expandedPaths.add(paths.nextElement());
        }
    }

    protected void setExpandedPaths() {
        expandedPaths.stream().forEach(p -> expandPath(p));
    }

    /**
     * True when a search pattern is set or the type filter is anything other than ALL.
     */
    public boolean hasFilter() {
        return filterPattern != null || filter != FieldFilter.ALL;
    }

    public boolean test(Object object) {
        return test(object, false);
    }

    /**
     * Fields must match the pattern through PatternUtilities and the type filter; tables use a
     * full regex match of their label and ignore the type filter. A failing IHasSource node is
     * kept only when recurse is true and its browser reports filtered children showing, while
     * nodes that are not IHasSource are always kept. E.g. with NUMBERS and no pattern, a String
     * field starts as true, becomes false after the type check, and is hidden unless a recursive
     * check finds visible children.
     */
    public boolean test(Object object, boolean recurse) {
        boolean match = false;
        if (object instanceof IAggregationField) {
            IAggregationField field = (IAggregationField)object;
            match = filterPattern == null || PatternUtilities.safePatternMatching(filterPattern, field.getLabel());
            // No default branch: with ALL the pattern result stands unchanged.
            switch (filter) {
                case DATES:
                    match &= field.getType() == DataType.Date || field.getType() == DataType.DateTime;
                    break;
                case NUMBERS:
                    match &= field.getType() == DataType.Double || field.getType() == DataType.Integer;
                    break;
                case TEXT:
                    match &= field.getType() == DataType.String;
                    break;
            }
        }
        else if (object instanceof IAggregationTable) {
            IAggregationTable table = (IAggregationTable)object;
            match = filterPattern == null || filterPattern.matcher(table.getLabel()).matches();
        }
        if (match)
            return true;
        if (recurse && object instanceof IHasSource) {
            IDataSourceTreeBrowser browser = getBrowser( ((IHasSource)object).getSource());
            return browser.checkHasFilteredChildrenShowing((IHasSource)object, this);
        }
        return !(object instanceof IHasSource);
    }

    public FieldFilter getFilter() {
        return filter;
    }

    /**
     * A null or empty search clears the pattern. The current expansion is saved before the model
     * update, and while a pattern is active the top-level nodes are expanded so matches are
     * visible. Clearing the search restores the paths that were saved at that moment.
     */
    public void setFilterPattern(String searchText) {
        if (searchText != null && searchText.length() > 0) {
            filterPattern = PatternUtilities.patternForSearchText(searchText, java.util.regex.Pattern.CASE_INSENSITIVE);
        }
        else
            filterPattern = null;

        cacheExpandedPaths();
        getModel().updateFilter();
        if (filterPattern != null)
            expandAll();
        else
            setExpandedPaths();
    }

    /**
     * Only the direct children of the root are added, so this opens one level below the root plus
     * any paths already remembered.
     */
    public void expandAll() {
        FilterableTreeModel model = getModel();
        Object root = model.getRoot();
        for (int i = 0; i < model.getChildCount(root); i++) {
            TreePath path = new TreePath(new Object[] {root, model.getChild(root, i)});
            expandedPaths.add(path);
        }
        expandedPaths.stream().forEach(p -> expandPath(p));
    }

    /**
     * Row fields render as the shared checkbox, nodes with a source use their browser's renderer,
     * and anything else gets the default label, with leaves shown in italics and without an icon.
     */
    private final class DataSourceRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof IAggregationRowField) {
                allRowsCheckbox.setSelected(parent.getAggregationMatrix().isIncludeAllRows());
                allRowsCheckbox.setEnabled(parent.getAggregationMatrix().canIncludeAllRows());
                return allRowsCheckbox;
            }
            if (value instanceof IHasSource)
                return getBrowser( ((IHasSource)value).getSource() ).getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (leaf) {
                setIcon(null);
                setFont(getFont().deriveFont(Font.ITALIC));
            }
            return this;
        }
    }

    /**
     * Does nothing without a selection; the menu is built from every selected node, not just the
     * clicked one, and is shown just below the clicked row, or at the click point when the click
     * missed every row.
     */
    public void showPopup(Point point) {
        if (getSelectionPaths() == null)
            return;
        // get a list of the selected nodes for the popup menu
        List<Object> selectedNodes = Arrays.stream(getSelectionPaths()).map(TreePath::getLastPathComponent).collect(Collectors.toList());
        JPopupMenu menu = parent.getContextMenu(selectedNodes);
        if (menu != null) {
            TreePath path = getPathForLocation(point.x, point.y);
            Rectangle rect= null;
            if (path != null)
                rect = getPathBounds(path);
            if (rect == null)
                rect = new Rectangle(point.x, point.y, 0, 0);
            menu.show(this, point.x, rect.y + rect.height);
        }
    }

    public void setDoubleClickAction( ITreeAction action ) {
        doubleClickAction = action;
    }

    /**
     * Returns whether the action ran, which the tree UI uses to decide whether to consume the
     * double click.
     */
    public boolean invokeDoubleClickAction( TreePath path ) {
        if (doubleClickAction != null && doubleClickAction.isEnabled( path )) {
            doubleClickAction.performAction( path );
            return true;
        }
        return false;
    }

    /**
     * Raw model beneath the filtering layers; the root is the data source itself and every other
     * node's children and leaf state come from the browser for that node's source.
     */
    private final class DataSourceTreeModel extends SimpleTreeModel.Model implements IDataSourceTreeBrowser.TreeContext {
        IAggregatedDataSource root;

        private DataSourceTreeModel(IAggregatedDataSource dataSource) {
            this.root = dataSource;
        }

        public List<? extends Object> getChildrenOf(Object parent) {
            if (parent instanceof IHasSource) {
                IDataSourceTreeBrowser browser = getBrowser( ((IHasSource)parent).getSource() );
                return browser.getChildren((IHasSource)parent);
            }
            return Collections.emptyList();
        }

        /**
         * The root is never a leaf, and nodes without a source are also treated as non-leaves.
         */
        public boolean isLeaf(Object parent) {
            if (parent == root)
                return false;
            if (parent instanceof IHasSource)
                return getBrowser(((IHasSource)parent).getSource()).isLeaf((IHasSource)parent);
            return false;
        }

        public Object getRoot() {
            return root;
        }

        /**
         * Posted through SwingNotifyChange so the change notification is issued on the UI side,
         * and it goes to the model currently held by the tree.
         */
        public void treeChanged() {
            SwingNotifyChange.post(() -> {
                getDataSourceTreeModel().notifyTreeChanged();
            });
        }

        /**
         * Uses the tree's own text conversion, so model labels match the displayed text.
         */
        public String getLabel(Object value) {
            return convertValueToText(value);
        }
    }

    /**
     * Multi-selection is limited to fields that share one parent. E.g. with a field of table A
     * selected, adding a field of table B fails the parent check, and adding table A itself fails
     * the compatibility check. When the first selected node is not a field, every addition is
     * refused.
     */
    private class TreeSelectionModel extends DefaultTreeSelectionModel {
        protected boolean canPathsBeAdded(TreePath[] paths) {
            if (paths == null || paths.length == 0 || selection == null || selection.length == 0)
                return true;
            // The first selected path is the reference that every new path is compared against.
            TreePath parent = selection[0].getParentPath();
            Object ref = selection[0].getLastPathComponent();
            for (TreePath path : paths) {
                if (!parent.equals(path.getParentPath()))
                    return false;
                if (!isCompatibleObject(ref, path.getLastPathComponent()))
                    return false;
            }
            return super.canPathsBeAdded(paths);
        }

        private boolean isCompatibleObject(Object ref, Object testObject) {
            return (ref instanceof IAggregationField) && (testObject instanceof IAggregationField);
        }

        @Override
        public void addSelectionPaths(TreePath[] paths) {
            if (canPathsBeAdded(paths))
                super.addSelectionPaths(paths);
        }

        /**
         * When nothing is selected yet, canPathsBeAdded accepts any array, so the first multi-path
         * selection is not checked against itself.
         */
        public void setSelectionPaths(TreePath[] newPaths) {
            // a single path is always accepted; several paths must be compatible with the current selection
            if ((newPaths != null && newPaths.length == 1) || canPathsBeAdded(newPaths))
                super.setSelectionPaths(newPaths);
        }
    }

    /**
     * Applies only when the browser for the active data source is the SQL browser; other browsers
     * are left alone.
     */
    private class JoinExpansionLimiter implements TreeWillExpandListener {
        @Override
        public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
            TreePath pathToExpandingNode = event.getPath();
            // Find the data source tree browser with the active data source
            IDataSourceTreeBrowser browser = getBrowser(dataSource);
            if (browser instanceof SQLDataSourceTreeBrowser) {
                ((SQLDataSourceTreeBrowser)browser).filterFromNextExpand(gatherTablesAlongPath(pathToExpandingNode));
            }
        }

        @Override
        public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {

        }

        /**
         * A master table adds itself and a join table adds its child table; the set drops repeats.
         * E.g. root, master M, join J with child C gives {M, C}.
         */
        private Set<XSQLAggregationTable> gatherTablesAlongPath(TreePath path) {
            Set<XSQLAggregationTable> tables = new HashSet<>();
            for (int i=0; i<path.getPathCount(); ++i) {
                Object pathElement = path.getPathComponent(i);
                if (pathElement instanceof SQLAggregationMasterTable) {
                    tables.add((SQLAggregationMasterTable)pathElement);
                } else if (pathElement instanceof SQLAggregationJoinTable) {
                    tables.add(((SQLAggregationJoinTable) pathElement).getChildTable());
                }
            }
            return tables;
        }
    };

    public DataSourceTreeModel getDataSourceTreeModel() {
        return dataSourceTreeModel;
    }

    /**
     * Installs DataSourceTreeUI on every look-and-feel update so the double-click and popup
     * handling survive UI changes.
     */
    public void updateUI() {
        setUI(new DataSourceTreeUI());
    }

    /**
     * A List value gets a fixed label, nodes with a source use their browser's label, and null
     * becomes an empty string.
     */
    private String convertValueToText(Object value) {
        if (value instanceof List<?>)
            return "Data Sources";

        if (value instanceof IHasSource)
            return getBrowser( ((IHasSource)value).getSource() ).getLabel((IHasSource)value);
        if (value != null)
            return value.toString();
        return "";
    }

    public String convertValueToText( Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
        return convertValueToText(value);
    }

    /**
     * Drag support and tooltips are registered only while the tree is in a displayed hierarchy;
     * removeNotify undoes them in reverse order.
     */
    public void addNotify() {
        super.addNotify();
        SubxDragSupport.setupDragSource( this );
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public void removeNotify() {
        ToolTipManager.sharedInstance().unregisterComponent(this);
        SubxDragSupport.teardownDragSource( this );
        super.removeNotify();
    }

    /** Paths from the last mouse pressed event, used to validate drag and drop */
    private TreePath selectedPath;
    /**
     * Selection captured on the last left-button press; the drag image and transferable are built
     * from this snapshot, not from the live selection.
     */
    private TreePath[] paths;

    public SubxTransferHandler createTransferHandler()  {
        return new SubxTransferHandler() {
            // generate the image to follow the mouse during drag
            public Image getDragImage() {
                if (paths != null) {
                    Rectangle rect;
                    Component c;
                    if (paths.length == 1) {
                        TreePath selectedPath = paths[0];
                        rect = getPathBounds(selectedPath);
                        int row = getRowForPath(selectedPath);
                        c = getCellRenderer().getTreeCellRendererComponent(DataSourceTree.this, selectedPath.getLastPathComponent(), false, false, true, row, false);
                    }
                    else {
                        JLabel label = new JLabel( Messages.getString("DataSourceTree.MultipleFields") );
                        label.setIcon( Images.instance().getIcon("tree/DataSourceColumn_20.png") );
                        c = label;
                        Dimension size = label.getPreferredSize();
                        rect = new Rectangle(0,0,size.width, size.height);
                    }
                    JFrame frame = new JFrame();
                    frame.setUndecorated( true );
                    frame.getContentPane().add(c);
                    frame.pack();
                    BufferedImage image = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    g.setFont(getFont());
                    g.setColor(Color.white );
                    g.fillRect(0,0, rect.width, rect.height);
                    c.print(g);
                    g.dispose();
                    frame.dispose();
                    return image;
                }
                return null;
            }

            // Requires both the pressed path and the cached selection. A single table exports all
            // its available fields, while selected fields export themselves minus the row field.
            // The cast to field relies on validateSelection having accepted only fields at press
            // time. An empty list returns null, so no drag starts, and the start callback runs
            // before the transferable is returned.
            protected Transferable createTransferable( JComponent c ) {
                if (selectedPath != null && paths != null) {
                    Stream<? extends IAggregationField> fields = null;
                    if (paths.length == 1 && paths[0].getLastPathComponent() instanceof IAggregationTable) {
                        fields = ((IAggregationTable)paths[0].getLastPathComponent()).getAvailableFields().stream();
                    } else if (paths.length > 0 && paths[0].getLastPathComponent() instanceof IAggregationField) {
                        fields = Arrays.stream( paths ).map( path -> (IAggregationField)path.getLastPathComponent() )
                                .filter( f -> !(f instanceof IAggregationRowField) );
                    }
                    if (fields != null) {
                        List<IAggregationField> fieldsList = fields.collect( Collectors.toList() );
                        if (!fieldsList.isEmpty()) {
                            FieldsTransferable transferable = new FieldsTransferable(new FieldList(fieldsList));
                            if (dragInitiationCallback != null)
                                dragInitiationCallback.accept( transferable );
                            return transferable;
                        }
                    }
                }
                return null;
            }

            public int getSourceActions(JComponent c)  {
                return DnDConstants.ACTION_COPY_OR_MOVE;
            }

            // The finish callback runs after the base handling whatever the drop action was, so
            // the owner can clear any state set at drag start.
            protected void exportDone( JComponent source, Transferable data, int action ) {
                super.exportDone(source, data, action);
                if (dragFinishedCallback != null)
                    dragFinishedCallback.run();
            }
        };
    }

    public JComponent getDragSourceComponent() {
        return this;
    }

    /** Let the parent component know when the drag starts and finishes */
    public void setDragCallbacks( Consumer<Transferable> onStart, Runnable onEnd ) {
        this.dragInitiationCallback = onStart;
        this.dragFinishedCallback = onEnd;
    }

    private Point initialPoint;
    /**
     * A left press caches the selection and the path under the mouse, and arms the drag only when
     * validateSelection accepts them. A drag then starts once the mouse is more than 2 pixels from
     * the press point, e.g. from (10,10) to (12,12) is about 2.83 and starts it. Clearing
     * initialPoint gives one start per press, and any other event disarms it.
     */
    public boolean shouldInitiateDrag( InputEvent event ) {
        if (event instanceof MouseEvent) {
            MouseEvent me = (MouseEvent)event;
            Point p = me.getPoint();
            if (event.getID() == MouseEvent.MOUSE_PRESSED && me.getButton() == MouseEvent.BUTTON1) {
                //Cache the paths for validation during drag
                paths = getSelectionPaths();
                selectedPath = getPathForLocation(p.x, p.y);
                if (validateSelection( selectedPath, paths ))
                    initialPoint = p;
            } else if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                if (selectedPath != null && initialPoint != null && initialPoint.distance( p ) > 2 ) {
                    initialPoint = null;
                    return true;
                }
            } else {
                initialPoint = null;
                selectedPath = null;
            }
        }
        return false;
    }

    /**
     * The pressed path must be part of the selection. A single selection may be a field or a table
     * but not the row field, while several selected paths must all be fields other than the row
     * field.
     */
    private boolean validateSelection(TreePath selected, TreePath[] paths) {
        if (selected == null || paths == null)
            return false;
        if (!ArrayUtilities.contains( paths, selected ))
            return false;
        // for a single selection, enable the drag when a table or field is selected
        if (paths.length == 1) {
            Object comp = paths[0].getLastPathComponent();
            // The "All Rows" node can't be dragged.
            if(comp instanceof IAggregationRowField)
                return false;
            return (comp instanceof IAggregationField || comp instanceof IAggregationTable);
        }

        // for multiple, they must all be fields
        for (TreePath path : paths) {
            if (!(path.getLastPathComponent() instanceof IAggregationField) ||
                    path.getLastPathComponent() instanceof IAggregationRowField)
                return false;
        }
        return true;
    }

    /**
     * Wraps the default mouse listener so double clicks go to the tree's action and popup triggers
     * open the context menu.
     */
    public static class DataSourceTreeUI extends SubxTreeUI {
        protected class MouseEventHandler implements MouseListener, MouseMotionListener {
            private MouseListener superListener;

            MouseEventHandler( MouseListener superListener ) {
                this.superListener = superListener;
            }

            /**
             * Double clicks never reach the default listener, even when no action ran, but the
             * presses before them still do, so default selection on press still happens.
             */
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());

                    if (path != null && ((DataSourceTree)tree).invokeDoubleClickAction(path))
                        e.consume();
                }
                else
                    superListener.mouseClicked( e );
            }

            public void mouseEntered(MouseEvent e) {
                superListener.mouseEntered( e );
            }

            public void mouseExited(MouseEvent e) {
                superListener.mouseExited( e );
            }

            /**
             * The popup trigger is checked on both press and release because platforms differ on
             * which event reports it; the default handling runs first so the selection is updated
             * before the menu is built.
             */
            public void mousePressed(MouseEvent e) {
                superListener.mousePressed( e );
                if (e.isPopupTrigger()) {
                    ((DataSourceTree)tree).showPopup( e.getPoint() );
                    e.consume();
                }
            }

            public void mouseReleased(MouseEvent e) {
                superListener.mouseReleased( e );
                if (e.isPopupTrigger()) {
                    ((DataSourceTree)tree).showPopup( e.getPoint() );
                    e.consume();
                }
            }

            /**
             * Motion events are forwarded only when the default listener also handles motion.
             */
            public void mouseDragged(MouseEvent e) {
                if (superListener instanceof MouseMotionListener)
                    ((MouseMotionListener)superListener).mouseDragged( e );
            }

            public void mouseMoved(MouseEvent e) {
                if (superListener instanceof MouseMotionListener)
                    ((MouseMotionListener)superListener).mouseMoved( e );
            }
        }

        protected MouseListener createMouseListener() {
            return new MouseEventHandler( super.createMouseListener() );
        }
    }

    /**
     * Carries the dragged fields under the single FIELDS_FLAVOR; getTransferData compares with
     * equals, and any other flavor throws UnsupportedFlavorException.
     */
    private class FieldsTransferable implements Transferable  {
        private final FieldList fieldList;

        public FieldsTransferable(FieldList fieldList) {
            this.fieldList = fieldList;
        }

        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
            if (FIELDS_FLAVOR.equals( flavor ))
                return fieldList;
            throw new UnsupportedFlavorException( flavor );
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { FIELDS_FLAVOR };
        }

        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            return FIELDS_FLAVOR.match( flavor );
        }
    }
}
