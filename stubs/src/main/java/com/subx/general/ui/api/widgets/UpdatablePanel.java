// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.ui.api.actions.IUpdatable;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that brings its contents in line with the objects they show. {@link #update()} refreshes
 * the components inside it, then runs the updatables added with {@link #addUpdatable}:
 * <ul>
 * <li>a widget has its inspector action updated, which sends the new value to the widget;</li>
 * <li>a component that is itself updatable (e.g. a nested UpdatablePanel) is updated, and
 * refreshes its own contents;</li>
 * <li>a button whose action is updatable has that action updated, so it is enabled as the
 * action says;</li>
 * <li>any other container is searched in the same way.</li>
 * </ul>
 * Nothing is updated by the constructor; panels call update() once their contents exist.
 */
public class UpdatablePanel extends JPanel implements IUpdatable
{
    private final List<IUpdatable> updatables = new CopyOnWriteArrayList<>();

    private boolean updateQueued;

    public UpdatablePanel()
    {
        super();
    }

    public UpdatablePanel(LayoutManager layout)
    {
        super(layout);
    }

    public void addUpdatable(IUpdatable updatable)
    {
        if (updatable != null)
        {
            updatables.add(updatable);
        }
    }

    public void removeUpdatable(IUpdatable updatable)
    {
        updatables.remove(updatable);
    }

    @Override
    public void update()
    {
        updateChildren(this);
        for (IUpdatable updatable : updatables)
        {
            updatable.update();
        }
    }

    /**
     * Queues one update() on the event dispatch thread; further calls before it runs are merged
     * into it.
     */
    public void updateLater()
    {
        if (!updateQueued)
        {
            updateQueued = true;
            SwingUtilities.invokeLater(() -> {
                updateQueued = false;
                update();
            });
        }
    }

    private static void updateChildren(Container container)
    {
        for (Component child : container.getComponents())
        {
            updateComponent(child);
        }
    }

    /**
     * Refreshes one component inside an updatable panel, as the class comment describes.
     */
    static void updateComponent(Component component)
    {
        boolean handled = false;
        if (component instanceof IWidget)
        {
            IUpdatable action = ((IWidget<?>) component).getInspectorAction();
            if (action != null)
            {
                action.update();
            }
            handled = true;
        }
        else if (component instanceof AbstractButton)
        {
            Action action = ((AbstractButton) component).getAction();
            if (action instanceof IUpdatable)
            {
                ((IUpdatable) action).update();
            }
        }

        if (component instanceof IUpdatable)
        {
            ((IUpdatable) component).update();
        }
        else if (!handled && component instanceof Container)
        {
            updateChildren((Container) component);
        }
    }
}
