// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.util;

import com.subx.general.core.api.IAllowedListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives the allowed lists set up for this installation. The data source list is read once from
 * the system property subx.dataSourceAllowedList: locations separated by commas, each allowing
 * every file or URL that starts with it. Without the property every location is allowed.
 */
public final class AllowedListProvider
{
    private static final AllowedListProvider cInstance = new AllowedListProvider();

    private final IAllowedListManager dataSourceList =
        new PrefixList(System.getProperty("subx.dataSourceAllowedList"));

    private AllowedListProvider()
    {
    }

    public static AllowedListProvider getInstance()
    {
        return cInstance;
    }

    public IAllowedListManager getDataSourceAllowedListManager()
    {
        return dataSourceList;
    }

    private static final class PrefixList implements IAllowedListManager
    {
        private final List<String> prefixes = new ArrayList<>();

        PrefixList(String setting)
        {
            if (setting != null)
            {
                for (String entry : setting.split(","))
                {
                    if (!entry.isBlank())
                    {
                        prefixes.add(entry.trim());
                    }
                }
            }
        }

        @Override
        public boolean isAllowed(String location)
        {
            if (prefixes.isEmpty())
            {
                return true;
            }
            return location != null && prefixes.stream().anyMatch(location::startsWith);
        }

        @Override
        public String toString()
        {
            return prefixes.isEmpty() ? "everything allowed" : "allowed: " + Collections.unmodifiableList(prefixes);
        }
    }
}
