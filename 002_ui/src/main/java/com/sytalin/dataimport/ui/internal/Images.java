/*
 * Singleton image holder for this package; getImagePath gives the AbstractImages base the folder
 * name "images".
 */
package com.sytalin.dataimport.ui.internal;

import com.subx.render.iapi.AbstractImages;

public class Images extends AbstractImages
{
    /** Singleton instance */
    private static Images    sInstance = new Images();

    public static Images instance()
    {
        return sInstance;
    }

    @Override
    public String getImagePath()
    {
        return "images"; //$NON-NLS-1$
    }
}
