// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.spreadsheet;

import com.sytalin.ui.iapi.grid.QMatrixGridComponent;

import javax.swing.JComponent;

/**
 * The spreadsheet of a matrix view: category tiles, the grid and a bar of action buttons.
 */
public interface QInternalSpreadsheetComponent
{
    /**
     * Puts a button into the spreadsheet's button bar.
     *
     * @param leading true to put it before the buttons already there, false after them
     */
    void addActionButton(JComponent button, boolean leading);

    void removeActionButton(JComponent button);

    QMatrixGridComponent<?> getMatrixGrid();
}
