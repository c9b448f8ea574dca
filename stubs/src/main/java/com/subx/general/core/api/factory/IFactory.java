// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.factory;

/**
 * Makes new objects of one kind.
 */
@FunctionalInterface
public interface IFactory<T>
{
    T create();
}
