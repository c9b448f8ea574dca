// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.audit;

/**
 * Collects the audit records of changes. The stand-in keeps no audit trail; it holds its
 * settings.
 */
public final class AuditRecordBus
{
    private static final AuditRecordBus cInstance = new AuditRecordBus();

    private volatile boolean useTransactionAsRootRecord;

    private AuditRecordBus()
    {
    }

    public static AuditRecordBus instance()
    {
        return cInstance;
    }

    /**
     * Whether the records of the running transaction are grouped under one record named after it.
     */
    public void setUseTransactionAsRootRecord(boolean use)
    {
        useTransactionAsRootRecord = use;
    }

    @Override
    public String toString()
    {
        return "audit records" + (useTransactionAsRootRecord ? " grouped by transaction" : "");
    }
}
