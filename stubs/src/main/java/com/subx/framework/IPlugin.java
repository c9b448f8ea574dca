// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.framework;

/**
 * A plug-in that the host starts after loading it and stops before shutting down.
 */
public interface IPlugin
{
    void start() throws Exception;

    void stop() throws Exception;

    /**
     * The id under which the host knows the plug-in.
     */
    String getId();

    /**
     * Base for plug-ins that have nothing to do on start or stop.
     */
    abstract class Adapter implements IPlugin
    {
        @Override
        public void start() throws Exception
        {
        }

        @Override
        public void stop() throws Exception
        {
        }
    }
}
