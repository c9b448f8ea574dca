// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

/**
 * Makes the host's file choosers.
 */
public final class SubxFileChooserFactory {

    private SubxFileChooserFactory() {
    }

    /**
     * @param fileSelectionMode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
     */
    public static XFileChooser create(int fileSelectionMode) {
        XFileChooser chooser = new XFileChooser();
        chooser.setFileSelectionMode(fileSelectionMode);
        return chooser;
    }
}
