// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query as its name, its source, the fields its categories are mapped to by category name, the
 * fields of its data items and its filter. Fields are held by name and looked up in the source the
 * query is realized with, so a query read from a library needs no source data until then.
 */
public class ImportQueryConfiguration implements QImportQueryConfiguration
{
    /**
     * A field the query reads, by its name (null for the row field), with the quantizer or the
     * summarizer applied to it.
     */
    public record FieldUse<T>(String fieldName, T how)
    {
        static FieldUse<IQuantizer> of(QuantizedField field)
        {
            return new FieldUse<>(nameOf(field.getField()), field.getQuantizer());
        }

        static FieldUse<ISummarizer> of(SummarizedField field)
        {
            return new FieldUse<>(nameOf(field.getField()), field.getSummarizer());
        }

        private static String nameOf(IAggregationField field)
        {
            return field instanceof IAggregationRowField ? null : field.getName();
        }
    }

    private String name;
    private IAggregatedDataSource source;
    private final Map<String, FieldUse<IQuantizer>> categoryFields;
    private final List<FieldUse<ISummarizer>> dataItemFields;
    private final boolean includeAllRows;
    private final XQualifierTerm qualifier;

    public ImportQueryConfiguration(String name, IAggregatedDataSource source,
        Map<String, FieldUse<IQuantizer>> categoryFields, List<FieldUse<ISummarizer>> dataItemFields,
        boolean includeAllRows, XQualifierTerm qualifier)
    {
        this.name = name;
        this.source = source;
        this.categoryFields = new LinkedHashMap<>(categoryFields);
        this.dataItemFields = new ArrayList<>(dataItemFields);
        this.includeAllRows = includeAllRows;
        this.qualifier = qualifier;
    }

    /**
     * @return the query of a matrix's current import, named as the matrix's query
     */
    static ImportQueryConfiguration of(AggregationMatrix matrix)
    {
        Map<String, FieldUse<IQuantizer>> categoryFields = new LinkedHashMap<>();
        // The category of all rows is made again by including all rows.
        QQuantizedCategory rows = matrix.getRowCategory();
        matrix.getQuantizedCategories().forEach(category -> {
            if (category.getQuantizedField() != null && (rows == null || rows.getCategory() != category.getCategory()))
            {
                categoryFields.put(category.getCategory().getName(), FieldUse.of(category.getQuantizedField()));
            }
        });
        List<FieldUse<ISummarizer>> dataItemFields = new ArrayList<>();
        if (matrix.getDataItemCategory() != null)
        {
            matrix.getDataItemCategory().getDataItems(matrix).forEach(item -> dataItemFields.add(FieldUse.of(item.getField())));
        }
        XQualifierTerm qualifier = matrix.getQualifier();
        QMatrix engineMatrix = matrix.getMatrix();
        String name = XAggregatedDataSourceManager.cFactory.getManager(engineMatrix.getModel()).getNameForQuery(engineMatrix);
        return new ImportQueryConfiguration(name, matrix.getDataSource(), categoryFields,
            dataItemFields, matrix.isIncludeAllRows(), qualifier == null ? null : qualifier.clone());
    }

    /**
     * @return the fields the categories are mapped to, by category name
     */
    public Map<String, FieldUse<IQuantizer>> getCategoryFields()
    {
        return Collections.unmodifiableMap(categoryFields);
    }

    /**
     * @return the fields of the data items
     */
    public List<FieldUse<ISummarizer>> getDataItemFields()
    {
        return Collections.unmodifiableList(dataItemFields);
    }

    public boolean isIncludeAllRows()
    {
        return includeAllRows;
    }

    /**
     * @return the filter rows must pass, or null
     */
    public XQualifierTerm getQualifier()
    {
        return qualifier;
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
        for (Map.Entry<String, FieldUse<IQuantizer>> entry : categoryFields.entrySet())
        {
            Category category = new Category(entry.getKey());
            IAggregationField field = findField(entry.getValue().fieldName());
            category.set(Properties.cQuantizedCategoryStateProperty,
                new QuantizedField(field, entry.getValue().how()));
            matrix.addCategory(category);
        }
        if (!dataItemFields.isEmpty())
        {
            List<SummarizedField> fields = new ArrayList<>();
            for (FieldUse<ISummarizer> field : dataItemFields)
            {
                fields.add(new SummarizedField(findField(field.fieldName()), field.how().clone()));
            }
            aggregationMatrix.createDataItemCategory(fields);
        }
        if (qualifier != null)
        {
            aggregationMatrix.setQualifier(qualifier.clone());
        }
        return aggregationMatrix;
    }

    /**
     * @param fieldName the field's name, null for the row field
     */
    private IAggregationField findField(String fieldName)
    {
        if (fieldName == null)
        {
            return source.getTable().getRowField();
        }
        IAggregationField found = source.getTable().getField(fieldName);
        if (found == null)
        {
            throw new IllegalStateException("The data source " + source.getLabel() + " has no field " + fieldName);
        }
        return found;
    }

    @Override
    public String toString()
    {
        return name + " (" + (source == null ? null : source.getLabel()) + ")";
    }
}
