// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.grid;

import com.subx.general.core.api.operation.IOperationContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.ui.iapi.grid.QMatrixGridComponent;

import java.util.List;

import javax.swing.JTable;

/**
 * The table of a grid's cells. A cell that is edited gets the typed text as its value.
 */
public class MatrixGridBodyComponent<P extends QFullProjection> extends JTable
{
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
        return isTargetCellEditable() && super.isCellEditable(row, column);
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
