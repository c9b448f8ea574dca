// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.dirtycells.core.internal;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QMatrix;

/**
 * The tracked-cells side of a matrix; its setting is held in the matrix's properties.
 */
public class TrackedCells implements IHasTrackedCells
{
    private static final XAnonymousProperty<Boolean> SHOW_DIRTY_CELL_INDICATORS_PROPERTY =
        XAnonymousProperty.cFactory.get("dirtycells-show-indicators", Boolean.class, true, true);

    private final QMatrix matrix;

    protected TrackedCells(QMatrix matrix)
    {
        this.matrix = matrix;
    }

    public static TrackedCells of(QMatrix matrix)
    {
        return new TrackedCells(matrix);
    }

    @Override
    public boolean isShowDirtyCellIndicators()
    {
        return Boolean.TRUE.equals(matrix.get(SHOW_DIRTY_CELL_INDICATORS_PROPERTY));
    }

    @Override
    public void setShowDirtyCellIndicators(boolean show)
    {
        matrix.set(SHOW_DIRTY_CELL_INDICATORS_PROPERTY, show ? Boolean.TRUE : null);
    }
}
