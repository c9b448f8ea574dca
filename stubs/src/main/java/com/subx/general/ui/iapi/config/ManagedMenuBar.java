// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.config;

import com.subx.general.ui.api.actions.IUpdatable;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu bar whose menus are found by path: the bar's name, then the names (or, failing that, the
 * texts) of the menus down to the one wanted, e.g. "sytalin-window/Data". Each menu updates the
 * actions of its items when it opens, so they show the state of the moment.
 */
public class ManagedMenuBar extends JMenuBar
{
    private static final String UPDATER_INSTALLED = "ManagedMenuBar.updaterInstalled";

    private static final MenuListener cUpdater = new MenuListener()
    {
        @Override
        public void menuSelected(MenuEvent e)
        {
            for (Component component : ((JMenu)e.getSource()).getMenuComponents()) {
                if (component instanceof JMenu)
                    installUpdater((JMenu)component);
                if (component instanceof AbstractButton && ((AbstractButton)component).getAction() instanceof IUpdatable)
                    ((IUpdatable)((AbstractButton)component).getAction()).update();
            }
        }

        @Override
        public void menuDeselected(MenuEvent e)
        {
        }

        @Override
        public void menuCanceled(MenuEvent e)
        {
        }
    };

    public ManagedMenuBar(String name)
    {
        setName(name);
    }

    @Override
    public JMenu add(JMenu menu)
    {
        installUpdater(menu);
        return super.add(menu);
    }

    private static void installUpdater(JMenu menu)
    {
        if (menu.getClientProperty(UPDATER_INSTALLED) == null) {
            menu.putClientProperty(UPDATER_INSTALLED, Boolean.TRUE);
            menu.addMenuListener(cUpdater);
        }
    }

    /**
     * Returns the menu at the path, or null. The path may start with this bar's name.
     */
    public JComponent getMenuFromPath(String path)
    {
        String[] names = path.split("/");
        int start = names.length > 0 && names[0].equals(getName()) ? 1 : 0;

        JComponent current = this;
        for (int i = start; i < names.length && current != null; i++) {
            if (!names[i].isEmpty())
                current = findChild(current, names[i], false);
        }
        return current == this ? null : current;
    }

    /**
     * Returns the element named name among the menu elements of parent (and, when recursive, of its
     * submenus), or null.
     */
    public JComponent getMenuFromComponent(JComponent parent, String name, boolean recursive)
    {
        return parent == null ? null : findChild(parent, name, recursive);
    }

    private static JComponent findChild(JComponent parent, String name, boolean recursive)
    {
        Component[] children = parent instanceof JMenu ? ((JMenu)parent).getMenuComponents() : parent.getComponents();

        for (Component child : children)
            if (child instanceof JComponent && name.equals(child.getName()))
                return (JComponent)child;
        for (Component child : children)
            if (child.getName() == null && child instanceof AbstractButton && name.equals(((AbstractButton)child).getText()))
                return (JComponent)child;
        if (recursive) {
            for (Component child : children) {
                if (child instanceof JMenu) {
                    JComponent found = findChild((JComponent)child, name, true);
                    if (found != null)
                        return found;
                }
            }
        }
        return null;
    }
}
