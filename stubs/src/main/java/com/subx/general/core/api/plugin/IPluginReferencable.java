// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.plugin;

/**
 * Something a plug-in hands to the host by its class, such as a browser registered for a kind of
 * data source, so that the host creates it when it needs one.
 */
public interface IPluginReferencable
{
}
