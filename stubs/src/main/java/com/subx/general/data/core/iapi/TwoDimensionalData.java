// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory, as the data sources read them.
 */
public class TwoDimensionalData implements ITwoDimensionalData
{
    private final List<String> names;
    private final List<DataType> types;
    private final List<Object[]> rows;
    private int cursor = -1;

    /**
     * @param names the column names
     * @param types the column types, one per name
     * @param rows the records, each with one value per column (null for a blank value)
     */
    public TwoDimensionalData(List<String> names, List<DataType> types, List<Object[]> rows)
    {
        if (names.size() != types.size())
        {
            throw new IllegalArgumentException("Column names and types differ in number");
        }
        this.names = new ArrayList<>(names);
        this.types = new ArrayList<>(types);
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public int getColumnCount()
    {
        return names.size();
    }

    @Override
    public String getColumnName(int column)
    {
        return names.get(column);
    }

    @Override
    public DataType getColumnType(int column)
    {
        return types.get(column);
    }

    @Override
    public void rewind()
    {
        cursor = -1;
    }

    @Override
    public boolean nextRecord()
    {
        if (cursor < rows.size())
        {
            cursor++;
        }
        return cursor < rows.size();
    }

    @Override
    public Object getColumn(int column)
    {
        if (cursor < 0 || cursor >= rows.size())
        {
            throw new IllegalStateException("No current record");
        }
        Object[] row = rows.get(cursor);
        return column < row.length ? row[column] : null;
    }

    /**
     * @return the columns of the source's data, empty when the source cannot be read
     */
    public static IField[] getFields(ITwoDimensionalDataSource source)
    {
        if (!source.canGetData())
        {
            return new IField[0];
        }
        try
        {
            return ((TwoDimensionalData)source.getData(null)).getFields();
        }
        catch (TwoDimensionalDataSourceException e)
        {
            return new IField[0];
        }
    }

    /**
     * @return the columns as fields, for a source's description
     */
    public IField[] getFields()
    {
        IField[] fields = new IField[names.size()];
        for (int i = 0; i < fields.length; i++)
        {
            String name = names.get(i);
            DataType type = types.get(i);
            fields[i] = new IField()
            {
                @Override
                public String getName()
                {
                    return name;
                }

                @Override
                public DataType getType()
                {
                    return type;
                }

                @Override
                public String toString()
                {
                    return name;
                }
            };
        }
        return fields;
    }
}
