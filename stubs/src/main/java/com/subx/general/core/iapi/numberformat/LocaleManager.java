// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.numberformat;

import com.subx.general.core.api.numberformat.SubxLocale;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The locales that data can be read in: those the Java runtime formats dates for, each of a
 * language with a country, sorted by the name shown.
 */
public final class LocaleManager
{
    private static final LocaleManager cInstance = new LocaleManager();

    private List<SubxLocale> supported;

    private LocaleManager()
    {
    }

    public static LocaleManager instance()
    {
        return cInstance;
    }

    public synchronized List<SubxLocale> getSupportedLocales()
    {
        if (supported == null)
        {
            Set<Locale> locales = new LinkedHashSet<>();
            for (Locale locale : DateFormat.getAvailableLocales())
            {
                if (!locale.getLanguage().isEmpty() && !locale.getCountry().isEmpty()
                    && locale.getVariant().isEmpty() && locale.getScript().isEmpty())
                {
                    locales.add(locale);
                }
            }
            Collator collator = Collator.getInstance();
            List<Locale> sorted = new ArrayList<>(locales);
            sorted.sort(Comparator.comparing(Locale::getDisplayName, collator));
            List<SubxLocale> result = new ArrayList<>();
            for (Locale locale : sorted)
            {
                result.add(new SubxLocale(locale));
            }
            supported = List.copyOf(result);
        }
        return supported;
    }
}
