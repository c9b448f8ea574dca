// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.actions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a registered action: the action provider class to instantiate and the
 * configuration values handed to its setup.
 */
public class ActionConfiguration
{
    private Class<?> actionClass;

    private final Map<String, Object> configInfo = new LinkedHashMap<>();

    public Class<?> getActionClass()
    {
        return actionClass;
    }

    public void setActionClass(Class<?> actionClass)
    {
        this.actionClass = actionClass;
    }

    public void addConfigInfo(String key, Object value)
    {
        configInfo.put(key, value);
    }

    public Map<String, Object> getConfigInfo()
    {
        return Collections.unmodifiableMap(configInfo);
    }
}
