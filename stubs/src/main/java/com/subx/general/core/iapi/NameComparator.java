// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi;

import com.subx.general.core.api.property.IHasName;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders named things by name as the user's language sorts text; things without a name come
 * last, ordered by their text.
 */
public class NameComparator implements Comparator<Object>
{
    private final Collator collator = Collator.getInstance();

    /**
     * @param ignoreCase whether "apple" and "Apple" sort as equal
     */
    public NameComparator(boolean ignoreCase)
    {
        collator.setStrength(ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
    }

    @Override
    public int compare(Object first, Object second)
    {
        String firstName = nameOf(first);
        String secondName = nameOf(second);
        if (firstName == null || secondName == null)
        {
            if (firstName != null)
            {
                return -1;
            }
            if (secondName != null)
            {
                return 1;
            }
            return collator.compare(String.valueOf(first), String.valueOf(second));
        }
        return collator.compare(firstName, secondName);
    }

    private static String nameOf(Object object)
    {
        return object instanceof IHasName.Single ? ((IHasName.Single)object).getName() : null;
    }
}
