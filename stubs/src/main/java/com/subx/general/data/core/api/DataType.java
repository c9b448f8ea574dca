// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

/**
 * The type of the values in a column of two-dimensional data.
 */
public enum DataType
{
    Integer,
    Double,
    String,
    Date,
    DateTime,
    Boolean
}
