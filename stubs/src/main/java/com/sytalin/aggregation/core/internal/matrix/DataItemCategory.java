// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.ParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The data item view of a category: each item shows a summarized field.
 */
public class DataItemCategory extends CategoryFacet implements QDataItemCategory
{
    static final String DATA_ITEM_CATEGORY_STATE = "DataItemCategory";
    static final String SUMMARIZATION_METHOD_DESCRIPTOR = "Summarization Method";

    protected DataItemCategory(QCategory category)
    {
        super(category);
    }

    /**
     * @return whether the category is marked as a data item category, by the aggregation state or by
     *         the engine
     */
    public static boolean isDataItemCategory(QCategory category)
    {
        return category.get(Properties.cDataItemCategoryStateProperty) != null || category.isDataItemCategory();
    }

    public static DataItemCategory of(QCategory category)
    {
        return new DataItemCategory(category);
    }

    /**
     * Makes a category, in no matrix yet, with one item per field, named by the field's label; its
     * fields are read from the source of the fields.
     */
    public static QDataItemCategory create(List<SummarizedField> fields)
    {
        Category category = new Category("Data Items");
        for (SummarizedField field : fields)
        {
            QItem item = category.addItem(field.getField().getLabel());
            item.set(Properties.cDataItemStateProperty, field);
            DataItem.showSummarizer(item);
            category.set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, field.getField().getSource());
        }
        category.set(Properties.cDataItemCategoryStateProperty, DATA_ITEM_CATEGORY_STATE);
        category.setAsDataItemCategory(true);
        category.addDescriptor(SUMMARIZATION_METHOD_DESCRIPTOR);
        return new DataItemCategory(category);
    }

    @Override
    public IAggregatedDataSource getDataSource()
    {
        return category.get(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY);
    }

    @Override
    public List<QDataItem> getDataItems(QAggregationMatrix matrix)
    {
        List<QDataItem> items = new ArrayList<>();
        for (QItem item : category.getItems())
        {
            QDataItem dataItem = DataItem.of(item, matrix == null ? null : matrix.getMatrix());
            if (dataItem != null)
            {
                items.add(dataItem);
            }
        }
        return items;
    }

    /**
     * The engine adds items at the end of a category, so the new items come after those there;
     * the plug-in passes the end as the index.
     */
    @Override
    public List<QDataItem> addDataItems(int index, List<SummarizedField> fields)
    {
        QMatrix matrix = category.getMatrices().isEmpty() ? null : category.getMatrices().get(0);
        List<QDataItem> items = new ArrayList<>();
        for (SummarizedField field : fields)
        {
            QItem item = ((ParentNode)category).addItem(field.getField().getLabel());
            item.set(Properties.cDataItemStateProperty, field);
            DataItem.showSummarizer(item);
            items.add(DataItem.of(item, matrix));
        }
        if (matrix != null)
        {
            AggregationMatrix.of(matrix).setNeedsUpdate(true);
        }
        return items;
    }

    /**
     * The category is imported in a matrix that holds it when its fields are read from the matrix's
     * source.
     */
    @Override
    public boolean isDataImportCategoryInMatrix(QAggregationMatrix matrix)
    {
        return isIn(matrix) && matrix.getDataSource() != null
            && Objects.equals(category.get(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY), matrix.getDataSource());
    }
}
