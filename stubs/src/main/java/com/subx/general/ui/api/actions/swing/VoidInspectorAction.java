// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

/**
 * An inspector action with no value, for buttons and other widgets that only trigger something:
 * performing it runs the Runnable.
 */
public class VoidInspectorAction extends AbstractSimpleInspectorAction<Void>
{
    private final Runnable runnable;

    private final SimpleAction.Enabler enabler;

    public VoidInspectorAction(Runnable runnable)
    {
        this(null, runnable, null);
    }

    public VoidInspectorAction(String name, Runnable runnable)
    {
        this(name, runnable, null);
    }

    public VoidInspectorAction(String name, Runnable runnable, SimpleAction.Enabler enabler)
    {
        super(name);
        this.runnable = runnable;
        this.enabler = enabler;
    }

    @Override
    protected Void getValue()
    {
        return null;
    }

    @Override
    protected void setValue(Void value)
    {
        runnable.run();
    }

    @Override
    protected boolean getIsEnabled()
    {
        return enabler == null || enabler.isEnabled();
    }
}
