// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QImportLocation;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.ImportLocation;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.internal.ParentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the categories of an existing matrix meet the fields of a source: which field fills each
 * category, which category holds the data items, and where the data goes in the categories no
 * field fills. It is read from the matrix, edited, and applied to the matrix at once.
 */
public class CategoriesMappingConfig
{
    private final Map<QCategory, QuantizedField> mappedFields = new HashMap<>();
    private final Map<QCategory, QItem> dataLocations = new HashMap<>();
    private QCategory dataItemCategory;
    private boolean keepExistingItemCategoryItems;
    private boolean keepExistingCategoryItems;

    public QuantizedField getMappedField(QCategory category)
    {
        return mappedFields.get(category);
    }

    /**
     * @param field the field that fills the category, or null for none
     */
    public void setMappedField(QCategory category, QuantizedField field)
    {
        if (field == null)
        {
            mappedFields.remove(category);
        }
        else
        {
            mappedFields.put(category, field);
        }
    }

    /**
     * @return the category that holds the data items, or null
     */
    public QCategory getDataItemCategory()
    {
        return dataItemCategory;
    }

    public void setDataItemCategory(QCategory dataItemCategory)
    {
        this.dataItemCategory = dataItemCategory;
    }

    /**
     * @return the item the data goes to in a category no field fills, or null
     */
    public QItem getDataLocation(QCategory category)
    {
        return dataLocations.get(category);
    }

    public void setDataLocation(QCategory category, QItem item)
    {
        if (item == null)
        {
            dataLocations.remove(category);
        }
        else
        {
            dataLocations.put(category, item);
        }
    }

    /**
     * @return whether the items of the data item category that match no field are kept
     */
    public boolean isKeepExistingItemCategoryItems()
    {
        return keepExistingItemCategoryItems;
    }

    public void setKeepExistingItemCategoryItems(boolean keep)
    {
        this.keepExistingItemCategoryItems = keep;
    }

    /**
     * @return whether the items the mapped categories have now are kept when they are filled
     */
    public boolean isKeepExistingCategoryItems()
    {
        return keepExistingCategoryItems;
    }

    public void setKeepExistingCategoryItems(boolean keep)
    {
        this.keepExistingCategoryItems = keep;
    }

    /**
     * Reads the mapping the matrix has now: the fields its categories are mapped to, looked up by
     * name in the source; its data item category; and its data location.
     *
     * @return whether the matrix has a data item category already
     */
    public boolean discoverConfiguration(IAggregatedDataSource source, QAggregationMatrix matrix,
        List<QCategory> categories)
    {
        QImportLocation location = matrix.getImportOptions().getDataLocation();
        for (QCategory category : categories)
        {
            QQuantizedCategory quantized = category.getInterface(QQuantizedCategory.class);
            if (quantized != null && quantized.getQuantizedField() != null)
            {
                IAggregationField field = source.getTable().getField(quantized.getQuantizedField().getField().getName());
                if (field != null)
                {
                    setMappedField(category, new QuantizedField(field, quantized.getQuantizedField().getQuantizer()));
                }
            }
            if (category.getInterface(QDataItemCategory.class) != null)
            {
                dataItemCategory = category;
            }
            if (location instanceof ImportLocation)
            {
                setDataLocation(category, ((ImportLocation)location).getItemForCategory(category));
            }
        }
        return dataItemCategory != null;
    }

    /**
     * Sets the source on the matrix and maps the categories as configured. A category not mapped
     * any more loses its field.
     *
     * @param discoverDataItems whether the items of the data item category named like a field
     *        become data items of that field
     */
    public void apply(QAggregationMatrix matrix, IAggregatedDataSource source, List<QCategory> categories,
        boolean discoverDataItems)
    {
        if (matrix.getDataSource() != source)
        {
            matrix.setDataSource(source);
        }
        ImportOptions options = matrix.getImportOptions();
        for (QCategory category : categories)
        {
            if (category == dataItemCategory)
            {
                continue;
            }
            QuantizedField field = mappedFields.get(category);
            category.set(Properties.cQuantizedCategoryStateProperty, field);
            QItem location = dataLocations.get(category);
            if (field == null && location != null)
            {
                options.setDataLocationForCategory(location);
            }
        }
        if (dataItemCategory != null)
        {
            applyDataItemCategory(source, discoverDataItems);
        }
        // The categories' items and the cells are read from the source by the matrix's next update.
        AggregationMatrix.of(matrix.getMatrix()).setNeedsUpdate(true);
        if (matrix instanceof QInternalAggregationMatrix)
        {
            ((QInternalAggregationMatrix)matrix).updateAutoUpdateStatus();
        }
    }

    private void applyDataItemCategory(IAggregatedDataSource source, boolean discoverDataItems)
    {
        QCategory category = dataItemCategory;
        category.set(Properties.cQuantizedCategoryStateProperty, null);
        category.set(Properties.cDataItemCategoryStateProperty, "DataItemCategory");
        category.set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, source);
        List<QItem> unmatched = new ArrayList<>();
        for (QItem item : category.getItems())
        {
            IAggregationField field = discoverDataItems ? source.getTable().getField(item.getName()) : null;
            if (field != null && field.getDefaultSummarizer() != null)
            {
                item.set(Properties.cDataItemStateProperty,
                    new SummarizedField(field, (ISummarizer)field.getDefaultSummarizer().create()));
            }
            else if (item.get(Properties.cDataItemStateProperty) == null)
            {
                unmatched.add(item);
            }
        }
        if (!keepExistingItemCategoryItems && category instanceof ParentNode)
        {
            unmatched.forEach(((ParentNode)category)::remove);
        }
    }
}
