// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.sql;

import com.subx.general.data.core.api.DataType;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes the summarizers of one SQL aggregate function. There is one factory per function.
 */
public class SQLFunctionSummarizerFactory implements ISummarizer.Factory<SQLSummarizer>
{
    private static final Map<AggregationFunction, SQLFunctionSummarizerFactory> cFactories =
        new EnumMap<>(AggregationFunction.class);
    /**
     * What can be done with values that are not numbers.
     */
    private static final Set<AggregationFunction> ORDERED = EnumSet.of(AggregationFunction.COUNT,
        AggregationFunction.MIN, AggregationFunction.MAX);

    static
    {
        for (AggregationFunction function : AggregationFunction.values())
        {
            cFactories.put(function, new SQLFunctionSummarizerFactory(function));
        }
    }

    /**
     * @return the factory of the function
     */
    public static SQLFunctionSummarizerFactory get(AggregationFunction function)
    {
        return cFactories.get(function);
    }

    /**
     * @return the factories of the functions the database has for values of the type: every
     *         function for numbers, count, least and greatest for text and dates, count for the
     *         rest
     */
    public static List<ISummarizer.Factory<?>> getFactories(DataType type, ISQLDialect dialect)
    {
        List<ISummarizer.Factory<?>> factories = new ArrayList<>();
        for (AggregationFunction function : AggregationFunction.values())
        {
            boolean fits = type == DataType.Integer || type == DataType.Double
                || (type == DataType.Boolean ? function == AggregationFunction.COUNT : ORDERED.contains(function));
            if (fits && dialect.supports(function))
            {
                factories.add(cFactories.get(function));
            }
        }
        return factories;
    }

    private final AggregationFunction function;

    private SQLFunctionSummarizerFactory(AggregationFunction function)
    {
        this.function = function;
    }

    public AggregationFunction getAggregationFunction()
    {
        return function;
    }

    @Override
    public SQLSummarizer create()
    {
        return new SQLSummarizer(function);
    }

    /**
     * @return the function's name as words, such as "Std Dev Samp"
     */
    @Override
    public String getLabel()
    {
        StringBuilder label = new StringBuilder();
        for (String word : function.name().split("_"))
        {
            if (label.length() > 0)
            {
                label.append(' ');
            }
            label.append(word.charAt(0)).append(word.substring(1).toLowerCase(java.util.Locale.ROOT));
        }
        return label.toString();
    }

    /**
     * A summarizer was made by this factory when it applies the factory's function.
     */
    @Override
    public boolean created(Object object)
    {
        return object instanceof SQLSummarizer && !(object instanceof SQLSummarizer.Identity)
            && ((SQLSummarizer)object).getAggregationFunction() == function;
    }

    @Override
    public String toString()
    {
        return function.name();
    }
}
