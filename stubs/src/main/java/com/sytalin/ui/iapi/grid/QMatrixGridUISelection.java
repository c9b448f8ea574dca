// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.grid;

import com.subx.general.core.api.actionable.ICanCopyPaste;

/**
 * The selection of a matrix grid, as the copy and paste commands see it.
 */
public interface QMatrixGridUISelection extends ICanCopyPaste
{
    boolean isEmpty();
}
