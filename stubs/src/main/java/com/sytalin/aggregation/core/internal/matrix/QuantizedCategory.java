// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The quantized view of a category: its items are the values of a field.
 */
public class QuantizedCategory extends CategoryFacet implements QQuantizedCategory
{
    /**
     * The field each other matrix that shares the category reads its items from, by matrix.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final XAnonymousProperty<Map<QMatrix, QuantizedField>> SECONDARY_FIELDS_PROPERTY =
        (XAnonymousProperty)XAnonymousProperty.cFactory.get("aggregation-secondary-fields", Map.class, true, true);

    protected QuantizedCategory(QCategory category)
    {
        super(category);
    }

    /**
     * @return whether the category is mapped to a field or flagged read-only
     */
    public static boolean isQuantizedCategory(QCategory category)
    {
        return category.get(Properties.cQuantizedCategoryStateProperty) != null
            || Boolean.TRUE.equals(category.get(Properties.cQuantizedCategoryReadOnlyProperty));
    }

    /**
     * @return the category's quantized view: an all-rows category when its field is the row field
     *         of a table, a plain quantized category otherwise
     */
    public static QuantizedCategory of(QCategory category)
    {
        QuantizedField field = category.get(Properties.cQuantizedCategoryStateProperty);
        if (field != null && field.getField() instanceof IAggregationRowField)
        {
            return new AllRowsCategory(category);
        }
        return new QuantizedCategory(category);
    }

    @Override
    public boolean isReadOnly()
    {
        return Boolean.TRUE.equals(category.get(Properties.cQuantizedCategoryReadOnlyProperty));
    }

    /**
     * A category mapped to a field can be made read-only.
     */
    @Override
    public boolean canSetReadOnly()
    {
        return getQuantizedField() != null;
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        category.set(Properties.cQuantizedCategoryReadOnlyProperty, readOnly ? Boolean.TRUE : null);
    }

    /**
     * @return the source of the category's field, or null
     */
    @Override
    public IAggregatedDataSource getDataSource()
    {
        QuantizedField field = getQuantizedField();
        return field == null ? null : field.getField().getSource();
    }

    /**
     * @return the fields each other matrix that shares the category reads its items from
     */
    public Collection<QuantizedField> getSecondaryQuantizedFields()
    {
        Map<QMatrix, QuantizedField> secondary = category.get(SECONDARY_FIELDS_PROPERTY);
        return secondary == null ? List.of() : List.copyOf(secondary.values());
    }

    /**
     * A group made by grouping the items by a field holds that field.
     */
    @Override
    public QuantizedField getFieldForGroup(QGroup group)
    {
        IAggregationField field = group.get(Properties.GROUPING_FIELD_PROPERTY);
        if (field == null)
        {
            return null;
        }
        return getGroupings().stream().filter(grouping -> grouping.getField() == field).findFirst().orElse(null);
    }

    @Override
    public boolean canRemoveGroupingLevelFor(QGroup group)
    {
        return !isReadOnly() && getFieldForGroup(group) != null;
    }

    /**
     * The groups of the level are taken out, their nodes put in their places.
     */
    @Override
    public void removeGroupingLevelFor(QGroup group)
    {
        QuantizedField field = getFieldForGroup(group);
        if (field != null)
        {
            List<QuantizedField> groupings = new ArrayList<>(getGroupings());
            groupings.remove(field);
            category.set(Properties.CATEGORY_GROUPINGS_PROPERTY, groupings.isEmpty() ? null : groupings);
            ungroupLevel(category, field.getField());
            needUpdate();
        }
    }

    private static void ungroupLevel(QParentNode parent, IAggregationField field)
    {
        for (QNode child : parent.getChildren())
        {
            if (child instanceof Group)
            {
                ungroupLevel((Group)child, field);
                if (child.get(Properties.GROUPING_FIELD_PROPERTY) == field)
                {
                    ((Group)child).ungroupImported();
                }
            }
        }
    }

    private List<SummarizedField> getItemDescriptorFields()
    {
        List<SummarizedField> fields = category.get(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY);
        return fields == null ? new ArrayList<>() : new ArrayList<>(fields);
    }

    @Override
    public SummarizedField getFieldForItemDescriptor(String descriptor)
    {
        return getItemDescriptorFields().stream()
            .filter(field -> field.getLabel().equals(descriptor))
            .findFirst()
            .orElse(null);
    }

    /**
     * The descriptor's values are computed by the next update of the matrices holding the category.
     */
    @Override
    public void addItemDescriptorField(SummarizedField field)
    {
        List<SummarizedField> fields = getItemDescriptorFields();
        fields.add(field);
        category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, fields);
        category.addDescriptor(field.getLabel());
        needUpdate();
    }

    /**
     * Marks the matrices holding the category as changed since their last update.
     */
    private void needUpdate()
    {
        for (QMatrix matrix : category.getMatrices())
        {
            AggregationMatrix.of(matrix).setNeedsUpdate(true);
        }
    }

    @Override
    public boolean canModifyItemDescriptorField(SummarizedField field)
    {
        return getItemDescriptorFields().contains(field);
    }

    @Override
    public void setItemDescriptorField(SummarizedField field, ISummarizer summarizer)
    {
        List<SummarizedField> fields = getItemDescriptorFields();
        int index = fields.indexOf(field);
        if (index >= 0)
        {
            SummarizedField changed = new SummarizedField(field.getField(), summarizer);
            fields.set(index, changed);
            category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, fields);
            if (category instanceof Category)
            {
                ((Category)category).renameDescriptor(field.getLabel(), changed.getLabel());
            }
            else
            {
                category.addDescriptor(changed.getLabel());
            }
            needUpdate();
        }
    }

    @Override
    public boolean canRemoveItemDescriptorField(SummarizedField field)
    {
        return getItemDescriptorFields().contains(field);
    }

    @Override
    public void removeItemDescriptorField(SummarizedField field)
    {
        List<SummarizedField> fields = getItemDescriptorFields();
        if (fields.remove(field))
        {
            category.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, fields.isEmpty() ? null : fields);
            if (category instanceof Category)
            {
                ((Category)category).removeDescriptor(field.getLabel());
            }
        }
    }

    @Override
    public QuantizedField getQuantizedField()
    {
        return category.get(Properties.cQuantizedCategoryStateProperty);
    }

    @Override
    public List<QuantizedField> getGroupings()
    {
        List<QuantizedField> groupings = category.get(Properties.CATEGORY_GROUPINGS_PROPERTY);
        return groupings == null ? List.of() : List.copyOf(groupings);
    }

    /**
     * The category is imported in a matrix that holds it when its field, or the field added for that
     * matrix, is read from the matrix's source.
     */
    @Override
    public boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix)
    {
        if (!isIn(matrix))
        {
            return false;
        }
        QuantizedField field = getQuantizedField();
        if (field != null && isFieldOf(field.getField(), matrix.getDataSource()))
        {
            return true;
        }
        Map<QMatrix, QuantizedField> secondary = category.get(SECONDARY_FIELDS_PROPERTY);
        QuantizedField other = secondary == null ? null : secondary.get(matrix.getMatrix());
        return other != null && isFieldOf(other.getField(), matrix.getDataSource());
    }

    /**
     * @return the field the category reads its items from in the matrix: its own field when that is
     *         of the matrix's source, else the field added for the matrix, or null
     */
    QuantizedField getQuantizedFieldIn(QAggregationMatrix matrix)
    {
        QuantizedField field = getQuantizedField();
        if (field != null && isFieldOf(field.getField(), matrix.getDataSource()))
        {
            return field;
        }
        Map<QMatrix, QuantizedField> secondary = category.get(SECONDARY_FIELDS_PROPERTY);
        QuantizedField other = secondary == null ? null : secondary.get(matrix.getMatrix());
        return other != null && isFieldOf(other.getField(), matrix.getDataSource()) ? other : null;
    }

    /**
     * Lets a matrix that shares the category read its items from a field of its own source, with the
     * category's quantizer.
     */
    public void addSecondaryField(QMatrix matrix, IAggregationField field)
    {
        QuantizedField primary = getQuantizedField();
        if (primary == null)
        {
            throw new IllegalStateException("Category " + category.getName() + " is mapped to no field");
        }
        Map<QMatrix, QuantizedField> secondary = category.get(SECONDARY_FIELDS_PROPERTY);
        Map<QMatrix, QuantizedField> changed =
            secondary == null ? new LinkedHashMap<>() : new LinkedHashMap<>(secondary);
        changed.put(matrix, new QuantizedField(field, primary.getQuantizer()));
        category.set(SECONDARY_FIELDS_PROPERTY, changed);
    }
}
