// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * The user's settings for data import matrices.
 */
public class XDataNavPreferences
{
    private static final XDataNavPreferences cPreferences = new XDataNavPreferences();

    public static XDataNavPreferences getPreferences()
    {
        return cPreferences;
    }

    private volatile boolean createWithAllRows;

    protected XDataNavPreferences()
    {
    }

    /**
     * @return whether a new matrix includes every row of its source from the start; off unless set
     */
    public boolean isCreateWithAllRows()
    {
        return createWithAllRows;
    }

    public void setCreateWithAllRows(boolean createWithAllRows)
    {
        this.createWithAllRows = createWithAllRows;
    }
}
