// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.factory.IFactory;

import java.util.List;

/**
 * Turns the values of a field in the rows of one cell into the cell's value.
 */
public interface ISummarizer extends Cloneable
{
    /**
     * Makes summarizers of one kind; a field offers the kinds it can be summarized with.
     */
    interface Factory<T extends ISummarizer> extends IFactory<T>
    {
    }

    /**
     * @param values the field's values in the rows to summarize, blanks as null
     * @return the summary, or null when there is none
     */
    Object summarize(List<?> values);

    /**
     * @return a summarizer of the same kind and settings that shares no state with this one
     */
    ISummarizer clone();
}
