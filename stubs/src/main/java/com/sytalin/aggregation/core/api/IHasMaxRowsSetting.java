// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

/**
 * Something whose reads can be limited to a number of rows.
 */
public interface IHasMaxRowsSetting
{
    /**
     * @return whether the database's way of limiting rows is unknown, so no limit can be set
     */
    boolean hasUnknownLimitSyntax();

    boolean canSetMaxRows();

    boolean isMaxRowsEnabled();

    void setMaxRowsEnabled(boolean enabled);

    int getMaxRowsValue();

    void setMaxRowsValue(int maxRows);
}
