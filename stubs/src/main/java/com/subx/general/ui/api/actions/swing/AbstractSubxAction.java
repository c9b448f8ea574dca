// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.swing;

import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.XAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base of the framework's Swing actions. update() re-reads the action's state (updateAction); the
 * owner of an action calls it when that state may have changed. Performing the action fires the
 * property "ActionPerformed" so that panels showing it can refresh.
 */
public abstract class AbstractSubxAction extends AbstractAction implements XAction, IUpdatable
{
    /** Property fired (new value: the Swing event) after the action has been performed. */
    public static final String ACTION_PERFORMED = "ActionPerformed";

    /** Property fired when the action's visibility changes; buttons showing it follow it. */
    public static final String VISIBLE = "visible";

    private boolean visible = true;

    protected AbstractSubxAction()
    {
    }

    protected AbstractSubxAction(String name)
    {
        super(name);
    }

    protected AbstractSubxAction(String name, Icon icon)
    {
        super(name, icon);
    }

    public String getName()
    {
        return (String)getValue(NAME);
    }

    @Override
    public void setName(String name)
    {
        putValue(NAME, name);
    }

    public String getTooltip()
    {
        return (String)getValue(SHORT_DESCRIPTION);
    }

    @Override
    public void setTooltip(String tooltip)
    {
        putValue(SHORT_DESCRIPTION, tooltip);
    }

    public Icon getIcon()
    {
        return (Icon)getValue(SMALL_ICON);
    }

    /**
     * The icon of the action wherever it is shown, in buttons and in menus.
     */
    @Override
    public void setIcon(Icon icon)
    {
        putValue(LARGE_ICON_KEY, icon);
        putValue(SMALL_ICON, icon);
    }

    /**
     * The icon menu items show (buttons too, unless setIcon gave them one).
     */
    public void setSmallIcon(Icon icon)
    {
        putValue(SMALL_ICON, icon);
    }

    @Override
    public void setMnemonicKey(int key)
    {
        putValue(MNEMONIC_KEY, key);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        boolean old = this.visible;
        this.visible = visible;
        firePropertyChange(VISIBLE, old, visible);
    }

    @Override
    public void update()
    {
        updateAction();
    }

    /**
     * Re-reads the action's state (enabled, value...). Nothing to read here.
     */
    protected void updateAction()
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        performAction(e);
        firePropertyChange(ACTION_PERFORMED, null, e);
    }

    protected abstract void performAction(ActionEvent e);
}
