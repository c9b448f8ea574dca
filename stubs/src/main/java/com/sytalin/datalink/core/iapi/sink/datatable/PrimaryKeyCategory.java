// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.datatable;

import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

import java.util.List;
import java.util.Objects;

/**
 * The primary-key view of a category; its state is the category's key properties.
 */
public class PrimaryKeyCategory implements QPrimaryKeyCategory
{
    private final QCategory category;

    public PrimaryKeyCategory(QCategory category)
    {
        this.category = category;
    }

    /**
     * @return whether the category carries key columns
     */
    public static boolean isPrimaryKeyCategory(QCategory category)
    {
        List<String> columns = category.get(DataTableKeys.cPrimaryKeyColumnsKey);
        return columns != null && !columns.isEmpty();
    }

    @Override
    public QCategory getCategory()
    {
        return category;
    }

    @Override
    public boolean isPrimaryKeyIn(QMatrix matrix)
    {
        return isPrimaryKeyCategory(category) && matrix.getCategories().contains(category);
    }

    @Override
    public List<String> getPrimaryKeyColumnNames()
    {
        List<String> columns = category.get(DataTableKeys.cPrimaryKeyColumnsKey);
        return columns == null ? List.of() : List.copyOf(columns);
    }

    @Override
    public String getPrimaryLabelColumnName()
    {
        return category.get(DataTableKeys.cPrimaryLabelColumnKey);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof PrimaryKeyCategory && ((PrimaryKeyCategory)other).category == category;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(category);
    }
}
