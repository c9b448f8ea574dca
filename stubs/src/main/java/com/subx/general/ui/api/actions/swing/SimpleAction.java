// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import javax.swing.Icon;

/**
 * An action made of a Runnable and, optionally, an Enabler that says when it can run. With no
 * Enabler it is always enabled. The Enabler is first asked at the first update(), not while the
 * action is built, since it usually reads state its owner sets up later.
 */
public class SimpleAction extends AbstractSimpleAction
{
    /** Says whether the action can run now. */
    @FunctionalInterface
    public interface Enabler
    {
        boolean isEnabled();
    }

    private final Runnable runnable;

    private final Enabler enabler;

    public SimpleAction(Runnable runnable)
    {
        this(null, null, runnable, null);
    }

    public SimpleAction(Runnable runnable, Enabler enabler)
    {
        this(null, null, runnable, enabler);
    }

    public SimpleAction(String name, Runnable runnable)
    {
        this(name, null, runnable, null);
    }

    public SimpleAction(String name, Runnable runnable, Enabler enabler)
    {
        this(name, null, runnable, enabler);
    }

    public SimpleAction(Icon icon, Runnable runnable)
    {
        this(null, icon, runnable, null);
    }

    public SimpleAction(Icon icon, Runnable runnable, Enabler enabler)
    {
        this(null, icon, runnable, enabler);
    }

    private SimpleAction(String name, Icon icon, Runnable runnable, Enabler enabler)
    {
        super(name, icon);
        this.runnable = runnable;
        this.enabler = enabler;
    }

    @Override
    protected void perform()
    {
        runnable.run();
    }

    @Override
    protected boolean getIsEnabled()
    {
        return enabler == null || enabler.isEnabled();
    }
}
