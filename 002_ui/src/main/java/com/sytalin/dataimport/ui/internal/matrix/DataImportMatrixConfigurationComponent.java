/*
 * Specialized spreadsheet for setting up an import matrix: its three axes never collapse, body
 * cells are never editable and the grid skips auto-sizing and word wrap. wire and unwire must be
 * called in pairs. wire attaches the view layer and action context, then adds drop targets to the
 * row and column headers. unwire removes those targets before detaching the view layer. startDrag
 * and endDrag show or hide drop zones on the axes and a border on the grid viewport, depending on
 * whether the dragged data can be accepted. dragEnter and dragExit turn the viewport highlight on
 * and off.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.sytalin.aggregation.ui.internal.QueryResultAxisDropTarget;
import com.sytalin.aggregation.ui.internal.QueryResultHeaderDropTarget;
import com.sytalin.aggregation.ui.internal.QueryResultSpreadsheetDropTarget;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.ui.iapi.grid.QMatrixGridComponent;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;
import com.sytalin.ui.internal.grid.MatrixGridBodyComponent;
import com.sytalin.ui.internal.grid.MatrixGridComponent;
import com.sytalin.ui.internal.grid.MatrixGridScrollPane;
import com.sytalin.ui.internal.spreadsheet.StandAloneSpreadsheetComponent;
import com.subx.general.ui.api.actions.context.IActionContextParent;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.iapi.dnd2.SubxDragSupport;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.stream.Stream;

/**
 * A specialized spreadsheet for configuring the import matrix.
 */
public class DataImportMatrixConfigurationComponent extends StandAloneSpreadsheetComponent {

    public DataImportMatrixConfigurationComponent() {
        // Set once at construction on the row, column and filter axes.
        getAxes().forEach(axis -> axis.setNeverCollapse(true)); 
    }
    
    /**
     * 
     * @param projection the projection this controls
     * @param context the action context parent
     */
    public void wire(QFullProjection projection, IActionContextParent context) {
        wireToViewLayer(projection);
        setContextParent(context);
        
        // we need allow columns to drop on the row and column headers to create item descriptors.
        SubxDragSupport.setupDropTarget(grid.getColumnHeader(), new QueryResultHeaderDropTarget());
        // Each header gets its own drop target instance, so columns dropped on either header can
        // create item descriptors.
        SubxDragSupport.setupDropTarget(grid.getRowHeader(), new QueryResultHeaderDropTarget());
    }
    
    public void unwire() {
        // Teardown runs in reverse order of wire: the drop targets first, then the view layer.
        SubxDragSupport.teardownDropTarget(grid.getColumnHeader());
        SubxDragSupport.teardownDropTarget(grid.getRowHeader());        
        unwireFromViewLayer();
    }
    
    private Stream<AbstractCategoryTileContainer<?>> getAxes() {
        // Builds a new stream on each call, because a Java stream can be consumed only once.
        return Stream.of((AbstractCategoryTileContainer<?>)rowAxis, (AbstractCategoryTileContainer<?>)columnAxis,
                (AbstractCategoryTileContainer<?>)filterAxis);
    }
    
    private MatrixGridScrollPane.Viewport getGridViewport() {
        // The cast throws ClassCastException if the scroll pane uses another viewport type.
        return (MatrixGridScrollPane.Viewport)grid.getScrollPane().getViewport();
    }

    /**
     * Called when a drag begins.
     */
    public void startDrag(Transferable transferable) {
        // The first argument says whether the whole axis accepts the transferable; the predicate
        // decides this separately for each header node.
        getAxes().forEach(axis -> axis.setDrawDropZone(
                QueryResultAxisDropTarget.canAccept(transferable, axis.getAxis()), 
                node -> QueryResultHeaderDropTarget.canAccept(transferable, node)));
        // The border follows the grid body's bounds and is drawn only if the spreadsheet drop
        // target accepts the transferable for this projection's matrix.
        getGridViewport().setDrawDropZoneBorder(QueryResultSpreadsheetDropTarget.canAccept(transferable, 
                grid.getProjection().getMatrix()), grid.getBody().getBounds());
    }
    
    /**
     * Called when a drag ends.
     */
    public void endDrag() {
        // When the zone is turned off, no node predicate is needed, so null is passed.
        getAxes().forEach(axis -> axis.setDrawDropZone(false, null));
        getGridViewport().setDrawDropZoneBorder(false, grid.getBody().getBounds());
    }
    
    @Override
    protected MatrixGridComponent<QFullProjection> createGrid(QMatrixGridComponent.Renderer<QFullProjection> renderer) {
        return new MatrixGridComponent<QFullProjection>(renderer) {
            @Override
            protected MatrixGridBodyComponent<QFullProjection> createBody() {
                return new MatrixGridBodyComponent<QFullProjection>(this, this.renderer) {
                    @Override
                    protected boolean isTargetCellEditable() {
                        return false;
                    }
                };
            }
            @Override
            protected boolean shouldAutoSizeAndWordWrap() {
                return false;
            }
        };
    }
    
    @Override
    protected int getInternalGap() {
        // Overrides the superclass spacing with a fixed gap of 3.
        return 3;
    }
    
    @Override
    public DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action) {
        // The highlight is set before delegating; the superclass still decides the returned
        // DropAction.
        getGridViewport().setHighlightDropZone(true);
        return super.dragEnter(transferable, component, location, action);
    }

    @Override
    public void dragExit(Component component) {
        // Clears the highlight that dragEnter turned on.
        getGridViewport().setHighlightDropZone(false);
        super.dragExit(component);
    }
}
