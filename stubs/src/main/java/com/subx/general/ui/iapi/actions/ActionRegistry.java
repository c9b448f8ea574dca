// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.context.IActionContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named action settings of the application. getAction makes a new provider of the configured
 * class (through its no-argument constructor), sets it up from the settings' config info and
 * binds it to the given context.
 */
public class ActionRegistry
{
    private static final ActionRegistry cInstance = new ActionRegistry();

    private final Map<String, ActionConfiguration> settings = new LinkedHashMap<>();

    public static ActionRegistry instance()
    {
        return cInstance;
    }

    public synchronized void putSettings(String name, ActionConfiguration configuration)
    {
        settings.put(name, configuration);
    }

    public synchronized void removeSettings(String name)
    {
        settings.remove(name);
    }

    public synchronized ActionConfiguration getSettings(String name)
    {
        return settings.get(name);
    }

    /**
     * Returns null when no settings are registered under the name. The action's name is the
     * "label" of its settings, else the registered name, unless the provider's setup gives another.
     */
    public ContextActionWrapper<?> getAction(String name, IActionContext context)
    {
        ActionConfiguration configuration = getSettings(name);
        if (configuration == null)
            return null;

        AbstractContextAction provider;
        try {
            provider = (AbstractContextAction)configuration.getActionClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the action " + name + " from " + configuration.getActionClass(), e);
        }

        ContextActionWrapper<Object> action = new ContextActionWrapper<>(provider, context);
        Object label = configuration.getConfigInfo().get("label");
        action.setName(label == null ? name : label.toString());
        try {
            provider.setup(action, new HashMap<>(configuration.getConfigInfo()));
        }
        catch (Exception e) {
            throw new IllegalStateException("Cannot set up the action " + name, e);
        }
        action.update();
        return action;
    }
}
