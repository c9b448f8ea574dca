// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One stored configuration entry, kept as a file.
 */
public interface IConfigurationNode
{
    boolean exists();

    /**
     * @return the stored content, or null when nothing has been stored yet
     */
    InputStream getInputStream() throws IOException;

    /**
     * The file behind the node; its folders are created, the file itself is not.
     */
    File getAsFile();
}
