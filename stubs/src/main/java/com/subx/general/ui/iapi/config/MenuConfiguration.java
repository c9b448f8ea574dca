// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.config;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.iapi.actions.ActionRegistry;
import com.subx.general.ui.iapi.actions.ContextActionWrapper;
import com.subx.general.ui.iapi.widgets.InspectorCheckBoxMenuItem;

import java.util.function.BiConsumer;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * One entry of a configured menu: either an item showing a registered action (named by its action
 * name) or a submenu whose content is built by its onCreate callback each time it is created.
 */
public class MenuConfiguration
{
    private final String name;

    private final String label;

    private final String actionName;

    private BiConsumer<JMenu, IActionContext> onCreate;

    private MenuConfiguration(String name, String label, String actionName)
    {
        this.name = name;
        this.label = label;
        this.actionName = actionName;
    }

    /**
     * An item for the action registered as actionName; the entry's name is the action name.
     */
    public static MenuConfiguration createMenuItem(String label, String actionName)
    {
        return new MenuConfiguration(actionName, label, actionName);
    }

    public static MenuConfiguration createMenu(String name, String label)
    {
        return new MenuConfiguration(name, label, null);
    }

    /**
     * Sets what fills a submenu when it is created, for the context it is created in.
     */
    public MenuConfiguration onCreate(BiConsumer<JMenu, IActionContext> callback)
    {
        onCreate = callback;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * The registered action an item shows; null for a submenu.
     */
    public String getActionName()
    {
        return actionName;
    }

    public boolean isMenu()
    {
        return actionName == null;
    }

    /**
     * Makes the Swing element for a context: a submenu filled by its onCreate callback, or an item
     * showing the registered action bound to the context (null when the action is not registered).
     */
    @SuppressWarnings("unchecked")
    public JMenuItem createComponent(IActionContext context)
    {
        if (isMenu()) {
            JMenu menu = new JMenu(label);
            menu.setName(name);
            if (onCreate != null)
                onCreate.accept(menu, context);
            return menu;
        }

        Action action = ActionRegistry.instance().getAction(actionName, context);
        if (action == null)
            return null;
        // An action with an on/off value is shown as a check box item.
        JMenuItem item = action instanceof ContextActionWrapper && ((ContextActionWrapper<?>)action).getCurrentValue() instanceof Boolean
            ? new InspectorCheckBoxMenuItem((ContextActionWrapper<Boolean>)action) : new JMenuItem(action);
        item.setName(name);
        if (label != null)
            item.setText(label);
        return item;
    }
}
