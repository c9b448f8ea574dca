// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.ISummarizer;

import java.util.List;
import java.util.Objects;

/**
 * The first value of a column that is not blank, as a summary that leaves a value as it is.
 */
public class ColumnFirst implements ISummarizer
{
    public static final ISummarizer.Factory<ColumnFirst> cFactory =
        new ColumnSummarizerFactory<>("First Value", ColumnFirst.class, ColumnFirst::new);

    @Override
    public Object summarize(List<?> values)
    {
        return values.stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public ColumnFirst clone()
    {
        return new ColumnFirst();
    }

    @Override
    public String toString()
    {
        return "FIRST";
    }
}
