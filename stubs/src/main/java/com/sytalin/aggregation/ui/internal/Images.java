// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.ui.internal;

import com.subx.render.iapi.AbstractImages;

/**
 * The images of the aggregation user interface.
 */
public class Images extends AbstractImages
{
    private static final Images cInstance = new Images();

    public static Images instance()
    {
        return cInstance;
    }

    @Override
    public String getImagePath()
    {
        return "images";
    }
}
