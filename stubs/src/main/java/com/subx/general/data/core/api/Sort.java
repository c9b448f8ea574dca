// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api;

/**
 * The order in which the distinct values of a field are listed.
 */
public enum Sort
{
    None,
    Ascending,
    Descending
}
