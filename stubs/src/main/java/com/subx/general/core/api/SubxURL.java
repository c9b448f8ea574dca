// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/**
 * The location of a data file: a URL, or a file path that stands for a file: URL. Two locations
 * are equal when their URL text is.
 */
public final class SubxURL
{
    private final String spec;

    /**
     * @param location a URL with a scheme (file:, http:, ...) or a path on this computer
     */
    public SubxURL(String location)
    {
        Objects.requireNonNull(location, "location");
        this.spec = hasScheme(location) ? location : new File(location).toURI().toString();
    }

    public SubxURL(File file)
    {
        this.spec = file.toURI().toString();
    }

    private static boolean hasScheme(String location)
    {
        try
        {
            String scheme = new URI(location).getScheme();
            // A single letter is a Windows drive, not a scheme.
            return scheme != null && scheme.length() > 1;
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    public URL toURL() throws MalformedURLException
    {
        try
        {
            return new URI(spec).toURL();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            MalformedURLException failure = new MalformedURLException("Not a URL: " + spec);
            failure.initCause(e);
            throw failure;
        }
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SubxURL && spec.equals(((SubxURL)other).spec);
    }

    @Override
    public int hashCode()
    {
        return spec.hashCode();
    }

    @Override
    public String toString()
    {
        return spec;
    }
}
