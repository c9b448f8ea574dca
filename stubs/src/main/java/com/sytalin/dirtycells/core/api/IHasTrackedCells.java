// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.dirtycells.core.api;

/**
 * A matrix that tracks the cells whose value changed since they were last computed or imported.
 */
public interface IHasTrackedCells
{
    /**
     * @return whether changed cells are marked in the matrix's views
     */
    boolean isShowDirtyCellIndicators();

    void setShowDirtyCellIndicators(boolean show);
}
