// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.numberformat;

import java.util.Locale;

/**
 * The locales to format with when no document or source gives one.
 */
public final class LocaleResolver
{
    private LocaleResolver()
    {
    }

    /**
     * The user's locale for formatting dates and numbers.
     */
    public static Locale unassessedFormatDefault()
    {
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    /**
     * The locale of the Java runtime.
     */
    public static Locale unassessedSystemDefault()
    {
        return Locale.getDefault();
    }
}
