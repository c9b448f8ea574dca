// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.property;

/**
 * Something that has a name.
 */
public interface IHasName
{
    /**
     * Something with exactly one name.
     */
    interface Single extends IHasName
    {
        String getName();
    }
}
