// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.viewui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

/**
 * A view split in a top and a bottom part, with a movable splitter between them.
 */
public class SplitView extends JSplitPane {

    /** A splitter position waiting for the view to get a size, or null. */
    private Double pendingPosition;

    public SplitView() {
        super(VERTICAL_SPLIT);
        setContinuousLayout(true);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (pendingPosition != null && getHeight() > 0) {
                    double proportion = pendingPosition;
                    pendingPosition = null;
                    setDividerLocation(proportion);
                }
            }
        });
    }

    /**
     * Places the splitter at a proportion of the height (0 is the top, 1 the bottom). Extra height
     * is shared in the same proportion. Before the view has a size, the position is applied when
     * it gets one.
     */
    public void setSplitterPosition(double proportion) {
        setResizeWeight(proportion);
        if (getHeight() > 0) {
            setDividerLocation(proportion);
        } else {
            pendingPosition = proportion;
        }
    }
}
