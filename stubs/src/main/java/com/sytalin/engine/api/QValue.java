// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.api;

/**
 * The result of evaluating an expression at one cell.
 */
public interface QValue
{
    /**
     * True when the value holds nothing.
     */
    boolean isEmpty();

    /**
     * The plain Java object the value holds (a String, Number, Boolean, ...), or null when empty.
     */
    Object getValue();
}
