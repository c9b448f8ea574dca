package com.sytalin.dataimport.ui.internal;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the core plug-in and then the UI plug-in before a test class, as the host does, and stops
 * them in the other order after it.
 */
public class StartedPlugins implements BeforeAllCallback, AfterAllCallback
{
    private final com.sytalin.dataimport.core.internal.Plugin core = new com.sytalin.dataimport.core.internal.Plugin();
    private final Plugin ui = new Plugin();

    @Override
    public void beforeAll(ExtensionContext context) throws Exception
    {
        core.start();
        ui.start();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception
    {
        ui.stop();
        core.stop();
    }
}
