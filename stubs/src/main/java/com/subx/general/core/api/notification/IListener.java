// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

/**
 * Marker for every listener that a notifier takes.
 */
public interface IListener
{
}
