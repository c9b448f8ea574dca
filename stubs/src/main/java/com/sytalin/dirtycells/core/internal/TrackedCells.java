// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.dirtycells.core.internal;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.dirtycells.core.api.IHasTrackedCells;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The tracked-cells side of a matrix; its setting and the values its cells were last imported
 * with are held in the matrix's properties.
 */
public class TrackedCells implements IHasTrackedCells
{
    private static final XAnonymousProperty<Boolean> SHOW_DIRTY_CELL_INDICATORS_PROPERTY =
        XAnonymousProperty.cFactory.get("dirtycells-show-indicators", Boolean.class, true, true);
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final XAnonymousProperty<Map<List<QItem>, Object>> IMPORTED_VALUES_PROPERTY =
        (XAnonymousProperty)XAnonymousProperty.cFactory.get("dirtycells-imported-values", Map.class, false, false);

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

    /**
     * @return the values an import put into the matrix's cells, by coordinate
     */
    public Map<List<QItem>, Object> getImportedValues()
    {
        Map<List<QItem>, Object> values = matrix.get(IMPORTED_VALUES_PROPERTY);
        return values == null ? Map.of() : values;
    }

    public void setImportedValues(Map<List<QItem>, Object> values)
    {
        matrix.set(IMPORTED_VALUES_PROPERTY, values);
    }

    /**
     * @return whether an import put a value into the cell
     */
    public boolean isImportedCell(List<QItem> coordinate)
    {
        return getImportedValues().containsKey(coordinate);
    }

    /**
     * @return whether the cell holds another value than an import put into it
     */
    public boolean isEditedCell(List<QItem> coordinate)
    {
        return isImportedCell(coordinate) && matrix instanceof QInternalMatrix
            && !Objects.equals(getImportedValues().get(coordinate), ((QInternalMatrix)matrix).getCellValue(coordinate));
    }
}
