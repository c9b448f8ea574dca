// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.data.core.api.ITwoDimensionalData;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.IAggregationTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one table of a column store source: a field per column of the data read.
 */
class ColumnStoreTable implements IAggregationTable
{
    private final ColumnStoreAggregatedDataSource source;
    private final IAggregationRowField rowField = new ColumnStoreRowField(this);
    private final List<IAggregationField> fields;
    private final ITwoDimensionalData data;

    ColumnStoreTable(ColumnStoreAggregatedDataSource source, ITwoDimensionalData data)
    {
        this.source = source;
        this.data = data;
        List<IAggregationField> columns = new ArrayList<>();
        for (int i = 0; i < data.getColumnCount(); i++)
        {
            columns.add(new ColumnStoreField(this, data.getColumnName(i), data.getColumnType(i)));
        }
        this.fields = Collections.unmodifiableList(columns);
    }

    /**
     * The table is named after its source.
     */
    @Override
    public String getName()
    {
        return source.getLabel();
    }

    /**
     * The table is labelled after its source.
     */
    @Override
    public String getLabel()
    {
        return source.getLabel();
    }

    @Override
    public ColumnStoreAggregatedDataSource getSource()
    {
        return source;
    }

    /**
     * @return the values of the field's column, one per row in row order, blanks as null; empty
     *         for a field of another table
     */
    synchronized List<Object> getValues(IAggregationField field)
    {
        int column = fields.indexOf(field);
        List<Object> values = new ArrayList<>();
        if (column < 0)
        {
            return values;
        }
        data.rewind();
        while (data.nextRecord())
        {
            values.add(data.getColumn(column));
        }
        return values;
    }

    /**
     * @return the number of rows of the data
     */
    synchronized int getRowCount()
    {
        int rows = 0;
        data.rewind();
        while (data.nextRecord())
        {
            rows++;
        }
        return rows;
    }

    @Override
    public IAggregationRowField getRowField()
    {
        return rowField;
    }

    @Override
    public IAggregationField getField(String name)
    {
        for (IAggregationField field : fields)
        {
            if (field.getName().equals(name))
            {
                return field;
            }
        }
        return null;
    }

    @Override
    public List<IAggregationField> getAvailableFields()
    {
        return fields;
    }

    @Override
    public String toString()
    {
        return getName() + fields;
    }
}
