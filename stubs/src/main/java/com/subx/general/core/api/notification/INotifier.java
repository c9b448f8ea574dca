// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

/**
 * Something that listeners can register with.
 */
public interface INotifier
{
    /**
     * @return false if an equal listener was already registered
     */
    boolean addListener(IListener listener);

    /**
     * @return false if no equal listener was registered
     */
    boolean removeListener(IListener listener);
}
