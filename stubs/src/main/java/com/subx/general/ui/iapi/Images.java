// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi;

import com.subx.render.iapi.AbstractImages;

/**
 * The shared icons of the UI framework, kept in the "images" folder beside this class.
 */
public class Images extends AbstractImages
{
    private static final Images sInstance = new Images();

    public static Images instance()
    {
        return sInstance;
    }

    @Override
    public String getImagePath()
    {
        return "images";
    }
}
