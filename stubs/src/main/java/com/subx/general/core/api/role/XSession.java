// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.role;

import com.subx.general.core.api.operation.IOperation;
import com.subx.general.core.iapi.role.CurrentSession;

import java.util.Objects;

/**
 * A user logged in to a role. Work done for the session runs with it as the thread's current
 * session.
 */
public class XSession
{
    private final XRole role;

    public XSession(XRole role)
    {
        this.role = Objects.requireNonNull(role, "role");
    }

    public XRole getRole()
    {
        return role;
    }

    /**
     * Runs the operation with this session as the current one; a checked exception comes out
     * wrapped in a RuntimeException.
     */
    public <T> T performOperation(IOperation<T> operation)
    {
        return CurrentSession.performWithSession(this, operation);
    }

    @Override
    public String toString()
    {
        return "session of " + role.getName();
    }
}
