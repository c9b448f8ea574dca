// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;

import java.util.List;
import java.util.Objects;

/**
 * A summarizer that the database applies as an aggregate function; over values already read it
 * applies the same function.
 */
public class SQLSummarizer implements ISummarizer
{
    /**
     * Gives the one value of the rows, as for the descriptors of a row picked by its primary key.
     * Rows with different values have no one value, and give null.
     */
    public static class Identity extends SQLSummarizer
    {
        public Identity()
        {
            super(null);
        }

        @Override
        public Object summarize(List<?> values)
        {
            List<?> distinct = values.stream().filter(Objects::nonNull).distinct().limit(2).toList();
            return distinct.size() == 1 ? distinct.get(0) : null;
        }

        @Override
        public String toString()
        {
            return "IDENTITY";
        }
    }

    private final AggregationFunction function;

    protected SQLSummarizer(AggregationFunction function)
    {
        this.function = function;
    }

    /**
     * @return the SQL function the summarizer applies; null for the identity
     */
    public AggregationFunction getAggregationFunction()
    {
        return function;
    }

    @Override
    public Object summarize(List<?> values)
    {
        return function.apply(values);
    }

    @Override
    public SQLSummarizer clone()
    {
        try
        {
            return (SQLSummarizer)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString()
    {
        return function.name();
    }
}
