// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query as its name, its source, the fields its categories are mapped to by category name, the
 * fields of its data items and its filter. Fields are looked up by name in the source the query
 * is realized with.
 */
public class ImportQueryConfiguration implements QImportQueryConfiguration
{
    private String name;
    private IAggregatedDataSource source;
    private final Map<String, QuantizedField> categoryFields;
    private final List<SummarizedField> dataItemFields;
    private final boolean includeAllRows;
    private final XQualifierTerm qualifier;

    public ImportQueryConfiguration(String name, IAggregatedDataSource source, Map<String, QuantizedField> categoryFields,
        List<SummarizedField> dataItemFields, boolean includeAllRows, XQualifierTerm qualifier)
    {
        this.name = name;
        this.source = source;
        this.categoryFields = new LinkedHashMap<>(categoryFields);
        this.dataItemFields = new ArrayList<>(dataItemFields);
        this.includeAllRows = includeAllRows;
        this.qualifier = qualifier;
    }

    /**
     * @return the query of a matrix's current import
     */
    static ImportQueryConfiguration of(AggregationMatrix matrix)
    {
        Map<String, QuantizedField> categoryFields = new LinkedHashMap<>();
        matrix.getQuantizedCategories().forEach(category -> {
            if (category.getQuantizedField() != null)
            {
                categoryFields.put(category.getCategory().getName(), category.getQuantizedField());
            }
        });
        List<SummarizedField> dataItemFields = new ArrayList<>();
        if (matrix.getDataItemCategory() != null)
        {
            matrix.getDataItemCategory().getDataItems(matrix).forEach(item -> dataItemFields.add(item.getField()));
        }
        XQualifierTerm qualifier = matrix.getQualifier();
        return new ImportQueryConfiguration(matrix.getMatrix().getName(), matrix.getDataSource(), categoryFields,
            dataItemFields, matrix.isIncludeAllRows(), qualifier == null ? null : qualifier.clone());
    }

    @Override
    public IAggregatedDataSource getSource()
    {
        return source;
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public QImportQueryConfiguration name(String name)
    {
        this.name = name;
        return this;
    }

    @Override
    public QImportQueryConfiguration source(IAggregatedDataSource source)
    {
        this.source = source;
        return this;
    }

    @Override
    public ImportQueryConfiguration clone()
    {
        return new ImportQueryConfiguration(name, source, categoryFields, dataItemFields, includeAllRows,
            qualifier == null ? null : qualifier.clone());
    }

    /**
     * Makes an empty matrix named after the query, with one category per mapped category and the
     * data items, their fields read from the query's source by name.
     *
     * @throws IllegalStateException when the source lacks a field the query reads
     */
    @Override
    public QAggregationMatrix realize(QModel model)
    {
        QMatrix matrix = ((QInternalModel)model).createEmptyMatrix(name);
        QInternalAggregationMatrix aggregationMatrix = matrix.getInterface(QInternalAggregationMatrix.class);
        aggregationMatrix.setDataSource(source);
        aggregationMatrix.setAutoIncludeAllRows(includeAllRows);
        for (Map.Entry<String, QuantizedField> entry : categoryFields.entrySet())
        {
            Category category = new Category(entry.getKey());
            IAggregationField field = findField(entry.getValue().getField());
            category.set(Properties.cQuantizedCategoryStateProperty,
                new QuantizedField(field, entry.getValue().getQuantizer()));
            matrix.addCategory(category);
        }
        if (!dataItemFields.isEmpty())
        {
            List<SummarizedField> fields = new ArrayList<>();
            for (SummarizedField field : dataItemFields)
            {
                fields.add(new SummarizedField(findField(field.getField()), field.getSummarizer().clone()));
            }
            aggregationMatrix.createDataItemCategory(fields);
        }
        if (qualifier != null)
        {
            aggregationMatrix.setQualifier(qualifier.clone());
        }
        return aggregationMatrix;
    }

    private IAggregationField findField(IAggregationField field)
    {
        if (field instanceof IAggregationRowField)
        {
            return source.getTable().getRowField();
        }
        IAggregationField found = source.getTable().getField(field.getName());
        if (found == null)
        {
            throw new IllegalStateException("The data source " + source.getLabel() + " has no field " + field.getName());
        }
        return found;
    }

    @Override
    public String toString()
    {
        return name + " (" + (source == null ? null : source.getLabel()) + ")";
    }
}
