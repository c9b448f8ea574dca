// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.preferences;

import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Configuration kept in files: folder/namespace/name.
 */
public class FileConfiguration implements IConfiguration
{
    public static final String cFolderProperty = "dataimport.config.dir";

    private final File folder;

    public FileConfiguration(File folder)
    {
        this.folder = Objects.requireNonNull(folder, "folder");
    }

    /**
     * Read each time, so that a changed system property takes effect for the next caller.
     */
    public static File getUserFolder()
    {
        String configured = System.getProperty(cFolderProperty);
        if (configured != null && !configured.isBlank())
        {
            return new File(configured);
        }
        return new File(System.getProperty("user.home"), ".dataimport-host");
    }

    @Override
    public IConfigurationNode getConfigurationNode(ConfigurationScope scope, String namespace, String name)
    {
        Objects.requireNonNull(scope, "scope");
        return new FileNode(new File(new File(folder, namespace), name));
    }

    private static class FileNode implements IConfigurationNode
    {
        private final File file;

        FileNode(File file)
        {
            this.file = file;
        }

        @Override
        public boolean exists()
        {
            return file.isFile();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            return file.isFile() ? new FileInputStream(file) : null;
        }

        @Override
        public File getAsFile()
        {
            File parent = file.getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            return file;
        }

        @Override
        public String toString()
        {
            return file.getPath();
        }
    }
}
