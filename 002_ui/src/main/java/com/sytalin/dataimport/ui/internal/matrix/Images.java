/*
 * Holds one shared instance, created when the class loads, whose image path is "images"; all image
 * lookups go through that instance.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import com.subx.render.iapi.AbstractImages;

public class Images extends AbstractImages {
    private static Images sInstance = new Images();

    public static Images instance() {
        return sInstance;
    }

    public String getImagePath() {
        return "images";
    }

}
