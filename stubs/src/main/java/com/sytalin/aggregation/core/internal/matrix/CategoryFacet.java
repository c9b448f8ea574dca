// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.engine.api.QCategory;

import java.util.Objects;

/**
 * Base of the aggregation views of a category. A view keeps no state of its own: all of it is held
 * in the category's properties, so two views of one category are equal.
 */
abstract class CategoryFacet
{
    protected final QCategory category;

    protected CategoryFacet(QCategory category)
    {
        this.category = Objects.requireNonNull(category, "category");
    }

    public QCategory getCategory()
    {
        return category;
    }

    /**
     * @return whether the aggregation matrix's engine matrix holds the category
     */
    protected boolean isIn(QAggregationMatrix matrix)
    {
        return matrix != null && matrix.getMatrix().getCategories().contains(category);
    }

    /**
     * @return whether the field is read from the source's table, or from an earlier reading of it
     *         that had a field of the same name; a row field or a field of a table joined to the
     *         source's table, from any reading of the source
     */
    protected static boolean isFieldOf(IAggregationField field, IAggregatedDataSource source)
    {
        if (field == null || source == null)
        {
            return false;
        }
        IAggregationTable table = source.getTable();
        return field.getTable() == table || table.getField(field.getName()) != null
            || field.getSource() == source;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && ((CategoryFacet)other).category == category;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), category);
    }

    /**
     * A view is shown to the user as its category, by the category's name.
     */
    @Override
    public String toString()
    {
        return category.getName();
    }
}
