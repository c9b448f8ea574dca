// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.columnstore.summarizer;

import com.sytalin.aggregation.core.api.ISummarizer;

import java.util.function.Supplier;

/**
 * Makes the summarizers of one class, under the name the user sees for them.
 */
final class ColumnSummarizerFactory<T extends ISummarizer> implements ISummarizer.Factory<T>
{
    private final String label;
    private final Class<T> type;
    private final Supplier<T> supplier;

    ColumnSummarizerFactory(String label, Class<T> type, Supplier<T> supplier)
    {
        this.label = label;
        this.type = type;
        this.supplier = supplier;
    }

    @Override
    public T create()
    {
        return supplier.get();
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    /**
     * A summarizer of exactly this class was made by this factory.
     */
    @Override
    public boolean created(Object object)
    {
        return object != null && object.getClass() == type;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
