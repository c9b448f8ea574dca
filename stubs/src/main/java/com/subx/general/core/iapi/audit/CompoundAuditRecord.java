// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.audit;

import java.util.Objects;

/**
 * An audit record that groups the records made between its begin and its end under one name.
 */
public final class CompoundAuditRecord
{
    private final String name;
    private boolean ended;

    private CompoundAuditRecord(String name)
    {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static CompoundAuditRecord beginCompoundRecord(String name)
    {
        return new CompoundAuditRecord(name);
    }

    /**
     * Closes the record; it can be ended once.
     */
    public synchronized void endRecord()
    {
        if (ended)
        {
            throw new IllegalStateException("The audit record " + name + " has already ended");
        }
        ended = true;
    }

    @Override
    public String toString()
    {
        return name + (ended ? "" : " (open)");
    }
}
