// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.numberformat;

import java.util.Locale;
import java.util.Objects;

/**
 * A locale as offered in a list of choices, including the choice of no particular locale.
 */
public final class SubxLocale
{
    private final Locale locale;

    /**
     * @param locale the locale, or null for no particular one
     */
    public SubxLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * @return the locale, or null for no particular one
     */
    public Locale getJavaLocale()
    {
        return locale;
    }

    /**
     * @return the language tag, such as "en-US", or an empty text for no particular locale
     */
    public String getLocaleCode()
    {
        return locale == null ? "" : locale.toLanguageTag();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SubxLocale && Objects.equals(locale, ((SubxLocale)other).locale);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(locale);
    }

    /**
     * The name shown in a list of choices.
     */
    @Override
    public String toString()
    {
        return locale == null ? "Default" : locale.getDisplayName();
    }
}
