// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.iapi.grid;

import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;

import java.util.List;

/**
 * A grid that shows the cells of a projection's matrix.
 */
public interface QMatrixGridComponent<P extends QFullProjection>
{
    /**
     * Gives the text a grid shows for a cell.
     */
    @FunctionalInterface
    interface Renderer<P>
    {
        /**
         * @param coordinate one item of each category of the matrix, in the matrix's order
         */
        String getCellText(P projection, List<QItem> coordinate);
    }

    /**
     * @return the projection shown, or null when the grid shows none
     */
    P getProjection();

    void clearSelection();

    /**
     * Selects the row or column of the node.
     *
     * @param extend whether to extend the present selection to the node rather than replace it
     * @param scrollToVisible whether to scroll the node into view
     */
    void selectNode(QNode node, boolean extend, boolean scrollToVisible);
}
