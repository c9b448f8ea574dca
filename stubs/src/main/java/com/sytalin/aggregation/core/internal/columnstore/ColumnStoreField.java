// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverage;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnFirst;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMax;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMin;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviationPopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariance;
import com.sytalin.aggregation.core.internal.sql.SQLSummarizer;

import java.util.List;

/**
 * A column of two-dimensional data, as a field of a column store table.
 */
public class ColumnStoreField implements IAggregationField
{
    private static final List<ISummarizer.Factory<?>> NUMBER_SUMMARIZERS = List.of(ColumnSum.cFactory,
        ColumnAverage.cFactory, ColumnCount.cFactory, ColumnMin.cFactory, ColumnMax.cFactory, ColumnFirst.cFactory,
        ColumnVariance.cFactory, ColumnStandardDeviation.cFactory, ColumnStandardDeviationPopulation.cFactory);
    private static final List<ISummarizer.Factory<?>> ORDERED_SUMMARIZERS = List.of(ColumnCount.cFactory,
        ColumnMin.cFactory, ColumnMax.cFactory, ColumnFirst.cFactory);
    private static final List<ISummarizer.Factory<?>> OTHER_SUMMARIZERS = List.of(ColumnCount.cFactory,
        ColumnFirst.cFactory);

    private final ColumnStoreTable table;
    private final String name;
    private final DataType type;

    ColumnStoreField(ColumnStoreTable table, String name, DataType type)
    {
        this.table = table;
        this.name = name;
        this.type = type == null ? DataType.String : type;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public DataType getType()
    {
        return type;
    }

    /**
     * Two-dimensional data has no keys.
     */
    @Override
    public boolean isPrimaryKey()
    {
        return false;
    }

    @Override
    public IAggregationTable getTable()
    {
        return table;
    }

    /**
     * Numbers are added up; other values are shown as they are, so that a category with an item
     * per row shows the column's values.
     */
    @Override
    public ISummarizer.Factory<?> getDefaultSummarizer()
    {
        return isNumber() ? ColumnSum.cFactory : ColumnFirst.cFactory;
    }

    /**
     * Numbers can be summarized every way; dates and text by count, least, greatest and first
     * value; anything else by count and first value.
     */
    @Override
    public List<ISummarizer.Factory<?>> getAvailableSummarizers()
    {
        if (isNumber())
        {
            return NUMBER_SUMMARIZERS;
        }
        if (type == DataType.String || type == DataType.Date || type == DataType.DateTime)
        {
            return ORDERED_SUMMARIZERS;
        }
        return OTHER_SUMMARIZERS;
    }

    @Override
    public IQuantizer.Factory<?> getDefaultQuantizer()
    {
        return AllValues.cFactory;
    }

    @Override
    public ISummarizer createIdentitySummarizer()
    {
        return new SQLSummarizer.Identity();
    }

    /**
     * The column's values are read from the data at once; blanks are left out.
     */
    @Override
    public void getEnumerableValues(ValuesCallback callback)
    {
        callback.callBack(AllValues.cFactory.create().quantize(table.getValues(this)));
    }

    private boolean isNumber()
    {
        return type == DataType.Integer || type == DataType.Double;
    }

    @Override
    public String toString()
    {
        return name + " (" + type + ")";
    }
}
