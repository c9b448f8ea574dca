// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

/**
 * A named, typed column of a data source.
 */
public interface IField
{
    String getName();

    DataType getType();
}
