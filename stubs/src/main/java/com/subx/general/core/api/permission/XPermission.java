// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.permission;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named permission that guards a change; S is the object asked to change, C describes the
 * change. Permissions are compared by identity. Every registered manager is asked in turn, and
 * the first veto stops the change.
 */
public class XPermission<S, C>
{
    private static final List<IPermissionManager> cManagers = new CopyOnWriteArrayList<>();

    private final String name;

    public XPermission(String name)
    {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * @return false if the manager was already registered
     */
    public static synchronized boolean addManager(IPermissionManager manager)
    {
        Objects.requireNonNull(manager, "manager");
        if (cManagers.contains(manager))
        {
            return false;
        }
        return cManagers.add(manager);
    }

    public static boolean removeManager(IPermissionManager manager)
    {
        return cManagers.remove(manager);
    }

    public String getName()
    {
        return name;
    }

    public void check(S sender, C context) throws PermissionException
    {
        for (IPermissionManager manager : cManagers)
        {
            manager.assertPermission(this, sender, context);
        }
    }

    /**
     * Asks the managers without throwing.
     *
     * @return false when a manager vetoes the change
     */
    public boolean checkPermission(S sender, C context)
    {
        try
        {
            check(sender, context);
            return true;
        }
        catch (PermissionException e)
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return name;
    }
}
