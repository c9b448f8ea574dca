// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import com.subx.render.iapi.AbstractImages;

import javax.swing.Icon;

/**
 * The host's icons, read from the "images" folder beside this class.
 */
public class Images extends AbstractImages
{
    private static final Images sInstance = new Images();

    /**
     * The icon of a modeling matrix.
     */
    public static final Icon cModelingMatrixIcon = sInstance.getIcon("ModelingMatrix_16.png");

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
