// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi;

/**
 * Layout constraints shared by the panels laid out with MigLayout.
 */
public final class MigLayoutConstants
{
    /** Layout constraints of a dialog's content pane: the platform's dialog insets. */
    private static final String CONTENT_PANE_CONSTRAINTS = "insets dialog";

    private MigLayoutConstants()
    {
    }

    /**
     * @param constraints more layout constraints, e.g. "gapx 10, gapy 8"; may be null or empty
     * @return the content pane constraints followed by the given ones
     */
    public static String extendContentPaneConstraints(String constraints)
    {
        if (constraints == null || constraints.trim().isEmpty())
        {
            return CONTENT_PANE_CONSTRAINTS;
        }
        return CONTENT_PANE_CONSTRAINTS + ", " + constraints.trim();
    }
}
