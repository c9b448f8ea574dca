// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.dirtycells.core.internal.TrackedCells;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.iapi.grid.QMatrixGridComponent;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The table of a grid's cells. A cell that is edited gets the typed text as its value. A cell an
 * import fills may be edited only when the matrix's import options allow it; once edited, it is
 * drawn marked while the matrix marks edited cells.
 */
public class MatrixGridBodyComponent<P extends QFullProjection> extends JTable
{
    private static final Color EDITED_CELL_BACKGROUND = new Color(255, 236, 179);

    protected final MatrixGridComponent<P> grid;
    protected final QMatrixGridComponent.Renderer<P> renderer;

    public MatrixGridBodyComponent(MatrixGridComponent<P> grid, QMatrixGridComponent.Renderer<P> renderer)
    {
        this.grid = grid;
        this.renderer = renderer;
        getTableHeader().setReorderingAllowed(false);
    }

    /**
     * Whether the cells of the grid may be edited.
     */
    protected boolean isTargetCellEditable()
    {
        return grid.getProjection() != null && grid.getProjection().getMatrix() instanceof QInternalMatrix;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        if (!isTargetCellEditable() || !super.isCellEditable(row, column))
        {
            return false;
        }
        QMatrix matrix = grid.getProjection().getMatrix();
        return !TrackedCells.of(matrix).isImportedCell(grid.getAxes().getCoordinate(row, column))
            || QAggregationMatrix.getAggregationMatrix(matrix).getImportOptions().isAllowImportCellEdit();
    }

    @Override
    public Component prepareRenderer(TableCellRenderer cellRenderer, int row, int column)
    {
        Component component = super.prepareRenderer(cellRenderer, row, column);
        TrackedCells tracked = TrackedCells.of(grid.getProjection().getMatrix());
        if (!isCellSelected(row, column))
        {
            // Set on each cell: a default renderer keeps the background it is given.
            component.setBackground(tracked.isShowDirtyCellIndicators()
                && tracked.isEditedCell(grid.getAxes().getCoordinate(row, column)) ? EDITED_CELL_BACKGROUND : getBackground());
        }
        return component;
    }

    /**
     * Puts the edited value into the matrix, as a named operation of the grid's context when it
     * has one. Empty text empties the cell.
     */
    void setCellValue(List<QItem> coordinate, Object value)
    {
        QInternalMatrix matrix = (QInternalMatrix)grid.getProjection().getMatrix();
        Object cellValue = value == null || value.toString().isEmpty() ? null : value.toString();
        VoidOperation edit = () -> matrix.setCellValue(coordinate, cellValue);
        IOperationContext context = grid.getOperationContext();
        if (context != null)
        {
            context.perform("Edit Cell", edit);
        }
        else
        {
            matrix.setCellValue(coordinate, cellValue);
        }
    }
}
