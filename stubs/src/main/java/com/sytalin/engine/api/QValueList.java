// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

/**
 * The values an expression gives when it is evaluated as a list.
 */
public interface QValueList
{
    int size();

    QValue get(int index);
}
