// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.numberformat;

/**
 * Turns a value into the text shown for it.
 */
@FunctionalInterface
public interface INumberFormat
{
    String format(Object value);

    /**
     * A format with one pattern for every value, as kept on an imported category.
     */
    @FunctionalInterface
    interface Single extends INumberFormat
    {
    }
}
