// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The root table of an SQL source: the database table, or the query, it reads. Its fields are the
 * columns found in the database.
 */
public class SQLAggregationMasterTable implements IAggregationTable
{
    private final SQLAggregatedDataSource source;
    private final String name;
    private final IAggregationRowField rowField = new SQLRowField(this);
    private final List<IAggregationField> fields = new ArrayList<>();

    /**
     * @param name the table's name, or null for a query, which is named after the source
     */
    SQLAggregationMasterTable(SQLAggregatedDataSource source, String name)
    {
        this.source = source;
        this.name = name;
    }

    void addColumn(String columnName, DataType type, boolean primaryKey)
    {
        fields.add(new SQLField(this, columnName, type, primaryKey));
    }

    /**
     * Adds the key of several columns as one field, ahead of the columns.
     */
    void addMultipleKey(List<String> columnNames)
    {
        fields.add(0, new SQLMultiplePrimaryKeyField(this, columnNames));
    }

    SQLAggregatedDataSource getSource()
    {
        return source;
    }

    @Override
    public String getName()
    {
        return name != null ? name : source.getLabel();
    }

    @Override
    public IAggregationRowField getRowField()
    {
        return rowField;
    }

    @Override
    public IAggregationField getField(String fieldName)
    {
        for (IAggregationField field : fields)
        {
            if (field.getName().equals(fieldName))
            {
                return field;
            }
        }
        return null;
    }

    @Override
    public List<IAggregationField> getAvailableFields()
    {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public String toString()
    {
        return getName() + fields;
    }
}
