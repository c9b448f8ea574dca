// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The setup panels of the kinds of summarizers and quantizers that have settings, by the class
 * of the aggregator. A kind without settings has no panel.
 */
public class AggregatorSetupPanelRegistry
{
    private static final AggregatorSetupPanelRegistry cInstance = new AggregatorSetupPanelRegistry();

    public static AggregatorSetupPanelRegistry instance()
    {
        return cInstance;
    }

    private final Map<Class<?>, Supplier<? extends IAggregatorSetupPanel>> panels = new LinkedHashMap<>();

    protected AggregatorSetupPanelRegistry()
    {
    }

    /**
     * Makes a new panel from the supplier for each aggregator of the class or its subclasses.
     */
    public synchronized void register(Class<?> aggregatorClass, Supplier<? extends IAggregatorSetupPanel> panel)
    {
        panels.put(aggregatorClass, panel);
    }

    /**
     * @return a new panel for the summarizer's kind, or null when it has no settings
     */
    public IAggregatorSetupPanel getSummarizerSetupPanel(ISummarizer summarizer, boolean initialDrop)
    {
        return getSetupPanel(summarizer, initialDrop);
    }

    /**
     * @return a new panel for the aggregator's kind, or null when it has no settings
     */
    public synchronized IAggregatorSetupPanel getSetupPanel(Object aggregator, boolean initialDrop)
    {
        if (aggregator == null)
        {
            return null;
        }
        for (Map.Entry<Class<?>, Supplier<? extends IAggregatorSetupPanel>> entry : panels.entrySet())
        {
            if (entry.getKey().isInstance(aggregator))
            {
                return entry.getValue().get();
            }
        }
        return null;
    }
}
