// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.role;

import com.subx.general.core.api.role.IGrantContext;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.api.role.XRole;
import com.subx.general.core.api.role.XSession;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A role whose grants can be changed. The stand-in's roles have no password, so every login
 * gives a session.
 */
public class XInternalRole implements XRole
{
    private final String name;
    private final IGrantContext context;
    private final Set<XGrant<?, ?>> grants = new LinkedHashSet<>();

    public XInternalRole(String name)
    {
        this(name, null);
    }

    /**
     * @param context what the role's grants apply to, or null
     */
    public XInternalRole(String name, IGrantContext context)
    {
        this.name = Objects.requireNonNull(name, "name");
        this.context = context;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public IGrantContext getContext()
    {
        return context;
    }

    @Override
    public XSession login(String password)
    {
        return new XSession(this);
    }

    @Override
    public synchronized boolean can(XGrant<?, ?> grant)
    {
        for (XGrant<?, ?> g = grant; g != null; g = g.getParentGrant())
        {
            if (grants.contains(g))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the grant itself, even when a covering grant is already held.
     */
    public synchronized void grant(XGrant<?, ?> grant)
    {
        grants.add(Objects.requireNonNull(grant, "grant"));
    }

    /**
     * Adds the grant only when the role cannot do it yet.
     */
    public synchronized void ensureGranted(XGrant<?, ?> grant)
    {
        if (!can(grant))
        {
            grant(grant);
        }
    }

    /**
     * Removes this grant only; a covering grant, if held, still allows it.
     */
    public synchronized void revoke(XGrant<?, ?> grant)
    {
        grants.remove(grant);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
