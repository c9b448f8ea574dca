/*
 * A Swing tree of aggregated data sources with their import matrices and query configurations,
 * showing an icon and tooltip for each node and allowing editing only by double-click on the label
 * or by a key press. The renderer asks browserLookup for the IDataSourceTreeBrowser of each node's
 * source. The editor uses its own renderer to find where the label text starts. Row -2 is used as
 * a marker: the editor component and the F2 starting text are built with row -2, and
 * convertValueToText then gives a matrix its query name instead of its tree label.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IHasSource;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.sytalin.aggregation.ui.internal.AggregationIconDecorator;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.ui.iapi.KeyboardUtilities;
import com.subx.general.ui.iapi.swing.SimpleTreeModel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.EventObject;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DataBrowserTree extends JTree
{
    /**
     * Pixels of empty space added to the left of the matrix icon image; the icon and its decorator
     * are both drawn at this x.
     */
    private static final int sBorderSize = 2;
    
    //-------------------------------------------------------------------

    private class Renderer extends DefaultTreeCellRenderer
    {
        @Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The base call sets the text (through the tree's convertValueToText with the real
            // row) and the selection colours; the code below only adds a tooltip and an icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof IHasSource) {
                IAggregatedDataSource source = ((IHasSource)value).getSource();
                // browserLookup must return a browser for every source shown, since its result is
                // used without a null check.
                IDataSourceTreeBrowser sourceBrowser = browserLookup.apply(source);
                setToolTipText(sourceBrowser.getTooltip((IHasSource)value));
                // A source node gets the icon from its browser, and matrices and query
                // configurations get fixed icons. Any other IHasSource value keeps the default
                // icon set by the base call.
                if (value instanceof IAggregatedDataSource)
                    setIcon(sourceBrowser.getIcon(source));
                else if (value instanceof QAggregationMatrix)
                    setIcon(IMPORT_MATRIX_ICON);
                else if (value instanceof QImportQueryConfiguration)
                    setIcon(QUERY_ICON);
            }

            return this;
        }
    }

    //-------------------------------------------------------------------

    private class Editor extends DefaultTreeCellEditor
{
        public Editor()
{
            // A separate Renderer lets determineOffset read the same icon and gap the tree shows;
            // the actual editor is a plain text field.
            super(DataBrowserTree.this, new Renderer(), new DefaultCellEditor(new JTextField()));
        }

        /**
         * Sets offset to the distance from the row's left edge to the start of the label text,
         * with 3 pixels taken off. Example: a 20-pixel icon and a 4-pixel gap give 4 + 20 - 3 =
         * 21.
         */
        @Override
        protected void determineOffset(JTree tree, Object value, boolean isSelected,
                                       boolean expanded, boolean leaf, int row)
        {
            if (renderer != null) {
                // The cast holds because a DefaultTreeCellRenderer is a JLabel.
                JLabel component = (JLabel)renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
                editingIcon = component.getIcon();

                if (editingIcon != null) {
                    offset = component.getIconTextGap() + editingIcon.getIconWidth() - 3;
                }
                else {
                    offset = component.getIconTextGap() - 3;
                }
            }
            else {
                editingIcon = null;
                offset = 0;
            }
        }

        @Override
        public boolean isCellEditable(EventObject event)
{
            // disable click-slow-click editing; only a double-click on the label starts editing

            if (event == null || !(event.getSource() instanceof JTree)) {
                // lastRow is the base editor's record of the row being edited.
                lastRow = tree.getRowForPath(tree.getSelectionPath());
                return true;
            }

            // Points the editor at the tree that sent the event, so the lookups below use that
            // tree.
            setTree((JTree)event.getSource());

            // Only clicks with a count of 2 or more go on. Single clicks and other events return
            // false, which disables the base editor's click-pause-click start.
            if (event instanceof MouseEvent && ((MouseEvent)event).getClickCount() >= 2) {
                TreePath         path = tree.getPathForLocation(((MouseEvent)event).getX(), ((MouseEvent)event).getY());

                // Only IHasSource nodes can be edited.
                if (path != null && path.getLastPathComponent() instanceof IHasSource) {
                    lastRow = tree.getRowForPath(path);

                    Object   value = path.getLastPathComponent();
                    boolean  isSelected = tree.isRowSelected(lastRow);
                    boolean  expanded = tree.isExpanded(path);
                    TreeModel treeModel = tree.getModel();
                    boolean  leaf = treeModel.isLeaf(value);

                    // Recomputes offset for this row, because icon widths differ from row to row.
                    determineOffset(tree, value, isSelected, expanded, leaf, lastRow);

                    Rectangle bounds = tree.getPathBounds(path);
                    // Editing starts only when the click is right of the icon. Example: bounds.x
                    // 40 with offset 21 needs x greater than 61.
                    return (((MouseEvent)event).getX() > (bounds.x + offset));
                }
            }

            return false;
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value,
                                                boolean isSelected,
                                                boolean expanded,
                                                boolean leaf, int row) {
            // Passing row -2 makes the base editor's text come from the query-name branch of
            // convertValueToText when the value is a matrix.
            return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, -2);
        }

        /**
         * Replace the textfield's current selection with the given text (e.g. the character caught by keybinding)
         */
        public void replaceSelection(String text)
        {
            ((JTextField)((DefaultCellEditor)realEditor).getComponent()).replaceSelection(text);
        }
    }

    //-------------------------------------------------------------------

    private static final Icon QUERY_ICON = com.sytalin.aggregation.ui.internal.Images.instance().getIcon("Queries_20x20.png");

    /**
     * Built once in the static block below.
     */
    private static final ImageIcon IMPORT_MATRIX_ICON;
    
    static {
        // matrix icon with the aggregation decorator painted over it
        Icon matrixIcon = com.sytalin.ui.internal.general.Images.cModelingMatrixIcon;
        // The image is the icon's size plus the border on the left. Example: a 20x20 icon gives a
        // 22x20 image.
        BufferedImage image = new BufferedImage(matrixIcon.getIconWidth() + sBorderSize, matrixIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        matrixIcon.paintIcon(null, g, sBorderSize, 0);
        // The decorator is painted after the icon so it appears on top; in the other order the
        // icon would cover it.
        new AggregationIconDecorator().paintIcon(null, g, sBorderSize, 0);
        IMPORT_MATRIX_ICON = new ImageIcon(image);
    }

    /**
     * Maps a source to the browser that supplies its icon and tooltip; it must be set before
     * anything is rendered.
     */
    private Function<IAggregatedDataSource, IDataSourceTreeBrowser> browserLookup;

    //-------------------------------------------------------------------

    public DataBrowserTree(SimpleTreeModel.Model model, 
                           Function<IAggregatedDataSource, IDataSourceTreeBrowser> browserLookup)
    {
        // Stored before the renderer is installed, since rendering calls it.
        this.browserLookup = browserLookup;
        
        // With the root hidden, its children appear as the top-level rows.
        setRootVisible(false);

        // convertValueToText takes labels from this SimpleTreeModel wrapper.
        setModel(new SimpleTreeModel(model));

        // The editor and the tree each get their own Renderer instance.
        setCellEditor(new Editor());
        setCellRenderer(new Renderer());
    }

    //-------------------------------------------------------------------

    @Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // Rows below -1 come only from the editor and F2 paths. For a matrix, the text is the
        // query name from the data source manager of the matrix's model; normal rows use the model
        // label, and "Unwired" appears if the model is not a SimpleTreeModel.
        if (row < -1 && value instanceof QAggregationMatrix) {
            QMatrix matrix = ((QAggregationMatrix)value).getMatrix();
            return XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).getNameForQuery(matrix);
        }
        else if (getModel() instanceof SimpleTreeModel)
            return ((SimpleTreeModel)getModel()).getLabel(value);
        else
            return "Unwired";
    }

    /**
     * JTree and inheritors should not support immediate editing. However,
     * cell editing should support character input starting editing process.    
     */
    @Override
	protected boolean processKeyBinding (KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        // Editing starts only when nothing is being edited, exactly one editable path is selected,
        // and KeyboardUtilities accepts the key.
        if (!isEditing() && getSelectionModel().getSelectionCount() == 1 &&
                isPathEditable(getSelectionModel().getSelectionPath()) &&
                KeyboardUtilities.shouldBeginEdit(e)) {
            TreePath path = getSelectionPath();
            // This starts editing from code, so Editor.isCellEditable receives no tree mouse event
            // and allows it.
            startEditingAtPath(path);

            String editorInitialValue;
            // F2 fills the field with the full current text, using row -2 so a matrix shows its
            // query name. Any other key fills it with the typed character, replacing the field's
            // selection.
            if (e.getKeyCode() == KeyEvent.VK_F2) {
                editorInitialValue = convertValueToText(path.getLastPathComponent(), true, false, false, -2, true);
            } else {
                editorInitialValue = String.valueOf(e.getKeyChar());
            }

            ((Editor)getCellEditor()).replaceSelection(editorInitialValue);
            // Returning true consumes the key so the tree's own bindings do not act on it.
            return true;
        }

        return super.processKeyBinding(ks, e, condition, pressed);
    }
}
