// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.notification;

/**
 * Something that tells its listeners when it changes.
 */
public interface INotifyChange extends INotifier
{
}
